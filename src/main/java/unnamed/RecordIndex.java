package unnamed;

import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

/**
 * Sorted index of fixed-size entries kept in a byte array and located by binary search.
 * The entry layout and the key layout used for comparing entries depend on the node type.
 * Node types 0 and 1 are top-level indexes; type 2 holds per-key counts and type 3 holds
 * meta entries. The index and its meta index are persisted in a RecordStore.
 */
public final class RecordIndex {

  public byte nodeType = -1;
  public byte keyType = 0;

  public byte[] data = null;
  private byte[] entryBuffer = null;
  public int dataSize = 0;

  public int entrySize;

  /**
   * One row per node type, giving the width code of each field in sort order. Type 0:
   * 1+4+4+4+1+1+4 = 19 bytes, matching entrySize.
   */
  private final static int[][] keyLayouts = {
      {0, 2, 2, 2, 0, 0, 2},        // flag, key, value, record, unread, marked, record id
      {0, 2, 2, 0, 0, 2, 2},        // flag, value, record, unread, marked, key, record id
      {2, 1},                       // key, count
      {2, 2, 2, 0, 0}               // id, key, record id, kind, unused
  };

  public short itemCount = 0;
  public int flagOffset;
  public int keyOffset;
  public int valueOffset;
  public int recordOffset;
  public int unreadOffset;
  public int markedOffset;
  public int recordIdOffset;

  public RecordIndex childIndex = null;
  public RecordIndex metaIndex = null;

  public boolean dirty = true;

  private byte[] readBuffer = null;
  private ReusableByteStream readStream = null;
  private DataInputStream readInput = null;
  public byte[] textBuffer = null;

  public int[] searchResult = new int[2];

  public RecordIndex(byte type, byte subtype) {
    configure(type, subtype);
  }

  private void configure(byte type, byte subtype) {
    if (type != nodeType) {
      switch (type) {
        case 0:
          entrySize = 19;
          flagOffset = 0;
          keyOffset = 1;
          valueOffset = 5;
          recordOffset = 9;
          unreadOffset = 13;
          markedOffset = 14;
          recordIdOffset = 15;
          childIndex = new RecordIndex((byte) 2, (byte) 0);
          metaIndex = new RecordIndex((byte) 3, (byte) 0);
          break;
        case 1:
          entrySize = 19;
          flagOffset = 0;
          valueOffset = 1;
          recordOffset = 5;
          unreadOffset = 9;
          markedOffset = 10;
          keyOffset = 11;
          recordIdOffset = 15;
          childIndex = null;
          metaIndex = new RecordIndex((byte) 3, (byte) 0);
          break;
        case 2:
          entrySize = 6;
          metaIndex = null;
          childIndex = null;
          break;
        case 3:
          entrySize = 14;
          metaIndex = null;
          childIndex = null;
          dirty = true;
          break;
        default:
          break;
      }
      data = null;
      dataSize = 0;
      entryBuffer = new byte[entrySize];
    }
    nodeType = type;
    keyType = subtype;
  }

  public final int insertEntry(boolean flag, int feedId, boolean unread,
                               boolean marked, int date, int itemId, int recordId) {
    entryBuffer[flagOffset] = flag ? (byte) 1 : (byte) 0;

    int i = keyOffset;
    entryBuffer[i++] = (byte) (feedId >>> 24);
    entryBuffer[i++] = (byte) (feedId >>> 16);
    entryBuffer[i++] = (byte) (feedId >>> 8);
    entryBuffer[i] = (byte) (feedId >>> 0);

    i = valueOffset;
    entryBuffer[i++] = (byte) (date >>> 24);
    entryBuffer[i++] = (byte) (date >>> 16);
    entryBuffer[i++] = (byte) (date >>> 8);
    entryBuffer[i] = (byte) (date >>> 0);

    i = recordOffset;
    entryBuffer[i++] = (byte) (itemId >>> 24);
    entryBuffer[i++] = (byte) (itemId >>> 16);
    entryBuffer[i++] = (byte) (itemId >>> 8);
    entryBuffer[i] = (byte) (itemId >>> 0);

    entryBuffer[unreadOffset] = unread ? (byte) 1 : (byte) 0;
    entryBuffer[markedOffset] = marked ? (byte) 1 : (byte) 0;

    i = recordIdOffset;
    entryBuffer[i++] = (byte) (recordId >>> 24);
    entryBuffer[i++] = (byte) (recordId >>> 16);
    entryBuffer[i++] = (byte) (recordId >>> 8);
    entryBuffer[i] = (byte) (recordId >>> 0);

    final int storedAt = appendEntry();

    if (childIndex != null) {
      // countItems must run first: it writes this feed id with a zero count into
      // childIndex.entryBuffer and leaves childIndex.searchResult at the match or insertion point,
      // and both are used just below.
      int count = countItems(feedId);

      if (childIndex.searchResult[0] == 0) {
        // A new child entry starts at count 1 if this item is unread, otherwise 0.
        childIndex.entryBuffer[5] = (byte) (unread ? 1 : 0);
        childIndex.appendEntry();
      } else if (unread) {
        count++;
        i = childIndex.searchResult[1] + 4;
        childIndex.data[i++] = (byte) (count >>> 8);
        childIndex.data[i] = (byte) (count >>> 0);
      }
    }

    if (unread) {
      itemCount++;
    }

    return storedAt;
  }

  public final void commitRecord(boolean isNew, int offset, int metaOffset, byte recordType, String author,
                                  byte localId, String subject) {
    boolean marked = isFlagSet(offset + markedOffset);
    int recordKey = readInt(offset + recordOffset);

    if (isNew) {
      // Type 0 meta is added only once per entry, while markedOffset is still clear.
      if (recordType == 0) {
        if (marked) {
          return;
        }
      }
      if (!marked) {
        toggleFlag(offset, markedOffset);
      }

      int fileId = readInt(offset + recordIdOffset);
      int epochSeconds = (int) (System.currentTimeMillis() / 1000L);

      if (recordType == 1) {
        RecordStore fileStore = null;
        try {
          // The extra store is named 'L' plus the same seconds value stored at meta offset 0,
          // which loadEntry and the removal path use to find it again.
          String fileName = new StringBuffer().append('L').append(Integer.toString(epochSeconds)).toString();
          fileStore = RecordStore.openRecordStore(fileName, true);
          ExposedByteStream fileBytes = new ExposedByteStream(64);
          DataOutputStream fileOutput = new DataOutputStream(fileBytes);
          fileOutput.writeUTF(author == null ? "" : author);
          fileOutput.writeByte(localId);
          fileOutput.writeUTF(subject);
          fileStore.addRecord(fileBytes.getBuffer(), 0, fileBytes.size());
          fileBytes.close();
          fileOutput.close();
        } catch (Exception ignored) {
        }
        try {
          if (fileStore != null) {
            fileStore.closeRecordStore();
          }
        } catch (Exception ignored) {
        }
      }

      // Meta entry layout: bytes 0-3 hold the time in seconds, 4-7 the record key, 8-11 the file
      // id and 12 the kind.
      metaIndex.entryBuffer[0] = (byte) (epochSeconds >>> 24);
      metaIndex.entryBuffer[1] = (byte) (epochSeconds >>> 16);
      metaIndex.entryBuffer[2] = (byte) (epochSeconds >>> 8);
      metaIndex.entryBuffer[3] = (byte) (epochSeconds >>> 0);
      metaIndex.entryBuffer[4] = (byte) (recordKey >>> 24);
      metaIndex.entryBuffer[5] = (byte) (recordKey >>> 16);
      metaIndex.entryBuffer[6] = (byte) (recordKey >>> 8);
      metaIndex.entryBuffer[7] = (byte) (recordKey >>> 0);
      metaIndex.entryBuffer[8] = (byte) (fileId >>> 24);
      metaIndex.entryBuffer[9] = (byte) (fileId >>> 16);
      metaIndex.entryBuffer[10] = (byte) (fileId >>> 8);
      metaIndex.entryBuffer[11] = (byte) (fileId >>> 0);
      metaIndex.entryBuffer[12] = recordType;

      metaIndex.appendEntry();
      metaIndex.dirty = true;

    } else if (marked) {
      // With metaOffset -1, every meta entry carrying this record key is removed, up to 100 of them.
      // With an explicit metaOffset only that one entry is removed.
      int attempts = 100;
      boolean search = (metaOffset == -1);
      do {
        if (attempts-- <= 0) {
          return;
        }
        if (search) {
          metaOffset = metaIndex.findEntry(4, recordKey, 2, false);
        }
        if (recordType == 1) {
          try {
            int fileId = metaIndex.readInt(metaOffset + 0);
            String fileName = new StringBuffer().append('L').append(Integer.toString(fileId)).toString();
            RecordStore.deleteRecordStore(fileName);
          } catch (Exception ignored) {
          }
        }
        metaIndex.removeAt(metaOffset);
        metaIndex.dirty = true;
        // Once no meta entry with this key remains, markedOffset is cleared. toggleFlag moves the
        // entry, so offset is not used after that and the method returns.
        int remaining = metaIndex.findEntry(4, recordKey, 2, false);
        if (remaining == -1) {
          toggleFlag(offset, markedOffset);
          return;
        }
      } while (search);
    }
  }

  /**
   * cursor[0] is a byte offset into the meta index, with -1 meaning before the first entry. When
   * advance is set, it moves to the next entry of kind 1. The result is author, localId as a
   * decimal string and subject, or null if no entry is found or the store cannot be read.
   */
  public final String[] loadEntry(int[] cursor, boolean advance) {
    RecordStore fileStore = null;
    String[] arrayResult = null;

    if (advance) {
      int searchFrom = cursor[0];
      int from = (searchFrom == -1) ? 0 : searchFrom + metaIndex.entrySize;
      int to = metaIndex.dataSize;
      int i = from;
      for (; i < to; i += metaIndex.entrySize) {
        if (metaIndex.data[i + 12] == (byte) 1) {
          cursor[0] = i;
          break;
        }
      }
      if (i >= to) {
        return null;
      }
    }

    int fileId = metaIndex.readInt(cursor[0] + 0);

    try {
      String fileName = new StringBuffer().append('L').append(Integer.toString(fileId)).toString();
      fileStore = RecordStore.openRecordStore(fileName, false);
      if (fileStore != null) {
        int recordLength = fileStore.getRecordSize(1);
        byte[] b = new byte[recordLength];
        ReusableByteStream byteStream = new ReusableByteStream(b);
        DataInputStream inputStream = new DataInputStream(byteStream);
        fileStore.getRecord(1, b, 0);
        arrayResult = new String[3];
        arrayResult[0] = inputStream.readUTF();
        arrayResult[1] = new Integer(inputStream.readByte()).toString();
        arrayResult[2] = inputStream.readUTF();
      }
    } catch (Exception ignored) {
    }
    try {
      if (fileStore != null) {
        fileStore.closeRecordStore();
      }
    } catch (Exception ignored) {
    }

    return arrayResult;
  }

  public final int insertSimpleEntry(boolean flag, int feedId, boolean unread, boolean marked,
                                      int date) {
    entryBuffer[flagOffset] = flag ? (byte) 1 : (byte) 0;

    int i = keyOffset;
    entryBuffer[i++] = (byte) (feedId >>> 24);
    entryBuffer[i++] = (byte) (feedId >>> 16);
    entryBuffer[i++] = (byte) (feedId >>> 8);
    entryBuffer[i] = (byte) (feedId >>> 0);

    i = valueOffset;
    entryBuffer[i++] = (byte) (date >>> 24);
    entryBuffer[i++] = (byte) (date >>> 16);
    entryBuffer[i++] = (byte) (date >>> 8);
    entryBuffer[i] = (byte) (date >>> 0);

    i = recordOffset;
    entryBuffer[i++] = (byte) (0 >>> 24);
    entryBuffer[i++] = (byte) (0 >>> 16);
    entryBuffer[i++] = (byte) (0 >>> 8);
    entryBuffer[i] = (byte) (0 >>> 0);

    entryBuffer[unreadOffset] = unread ? (byte) 1 : (byte) 0;
    entryBuffer[markedOffset] = marked ? (byte) 1 : (byte) 0;

    i = recordIdOffset;
    entryBuffer[i++] = (byte) (0 >>> 24);
    entryBuffer[i++] = (byte) (0 >>> 16);
    entryBuffer[i++] = (byte) (0 >>> 8);
    entryBuffer[i] = (byte) (0 >>> 0);

    binarySearch(entryBuffer, searchResult);
    return searchResult[1];
  }

  /**
   * Returns the unread count stored for feedId in the child index, or 0 when none is stored. In
   * memory-only mode it instead counts every entry whose unread byte is 0, whatever the key.
   */
  public final int countItems(int feedId) {
    if (!App.memoryOnly && childIndex != null) {
      childIndex.entryBuffer[0] = (byte) (feedId >>> 24);
      childIndex.entryBuffer[1] = (byte) (feedId >>> 16);
      childIndex.entryBuffer[2] = (byte) (feedId >>> 8);
      childIndex.entryBuffer[3] = (byte) (feedId >>> 0);
      childIndex.entryBuffer[4] = 0;
      childIndex.entryBuffer[5] = 0;

      childIndex.binarySearch(childIndex.entryBuffer, childIndex.searchResult);
      if (childIndex.searchResult[0] == 1) {
        int i = childIndex.searchResult[1] + 4;
        return (childIndex.data[i++] & 0xFF) << 8 | childIndex.data[i] & 0xFF;
      }
    } else if (App.memoryOnly) {
      int count = 0;
      for (int i = dataSize - entrySize; i >= 0; i -= entrySize) {
        if (data[i + unreadOffset] == (byte) 0) {
          count++;
        }
      }
      return count;
    }
    return 0;
  }

  public final int findEntry(int searchOffset, int searchVal, int searchType, boolean purge) {
    boolean match;

    // Scans from the last entry down. Without purge it returns the byte offset of the first match
    // found, or -1. With purge every match is passed to deleteEntry mode 1 and the result is -1.
    for (int i = dataSize - entrySize; i >= 0; i -= entrySize) {

      if (searchType == 2) {
        match = (readInt(i + searchOffset) == searchVal);
      } else {
        // For other search types only one byte is compared, against the low byte of searchVal.
        match = (data[i + searchOffset] == (byte) searchVal);
      }

      if (!purge && match) {
        return i;
      } else if (purge && match) {
        deleteEntry(i, (byte) 1, null);
      }
    }
    return -1;
  }

  /**
   * Value fields equal to 0 never become the oldest candidate. At most one entry is deleted per
   * call, and only when its value is below curTimeSec.
   */
  public final boolean evictOldest(RecordStore writeStore, int curTimeSec) {
    boolean retVal = false;
    int time, oldestTime = 0, oldestOffset = 0;
    for (int i = 0; i < dataSize; i += entrySize) {
      time = readInt(i + valueOffset);
      if (time != 0 && (oldestTime == 0 || time < oldestTime)) {
        oldestTime = time;
        oldestOffset = i;
      }
    }
    if (oldestTime != 0 && oldestTime < curTimeSec) {
      retVal = deleteEntry(oldestOffset, (byte) 2, writeStore);
    }
    return retVal;
  }

  private void removeAt(int index) {
    dataSize -= entrySize;
    // Example: with three 19-byte entries (dataSize 57), removing offset 19 sets dataSize to 38
    // and moves the 19 bytes at 38 down to 19. Bytes past dataSize are left as they were.
    System.arraycopy(data, index + entrySize, data, index, dataSize - index);
  }

  public final void toggleFlag(int index, int offset) {
    // This overwrites entryBuffer, so any probe a caller built there is lost.
    System.arraycopy(data, index, entryBuffer, 0, entrySize);

    byte flag, newFlag;
    newFlag = flag = entryBuffer[offset];
    // Any stored value is normalised to 0 or 1 before flipping. For example 5 becomes 1 and is
    // then stored as 0; -3 becomes 0 and is then stored as 1.
    if (flag < 0) {
      newFlag = 0;
    } else if (flag > 1) {
      newFlag = 1;
    }
    newFlag ^= 1;
    entryBuffer[offset] = newFlag;

    if (offset == unreadOffset || offset == flagOffset) {
      int feedId = readInt(index + keyOffset);
      int count = countItems(feedId);

      if (offset == unreadOffset) { // touching the unread bit
        count += (newFlag == (byte) 1) ? 1 : -1;
        itemCount += (newFlag == (byte) 1) ? 1 : -1;
      } else {
        if (entryBuffer[unreadOffset] == (byte) 1) { // item is unread
          count--;
          itemCount--;
        }
      }

      if (childIndex != null) {
        int address = childIndex.searchResult[1];
        // countItems above left childIndex.searchResult at this key's child entry, so the new
        // count is written there as a 16-bit big-endian value.
        childIndex.data[address + 4] = (byte) (count >>> 8);
        childIndex.data[address + 5] = (byte) (count >>> 0);
      }
    }

    // The flag and mark bytes are part of the sort key, so the entry is removed and re-inserted in
    // order. Its offset changes, and offsets the caller holds for later entries may be stale
    // afterwards.
    removeAt(index);
    appendEntry();
  }

  /**
   * Mode 0 wipes all stores and reloads an empty index. Mode 1 drops the meta entries and flips
   * the flag byte but keeps the entry. Mode 2 also fixes the unread counts, then deletes the data
   * record and the 'F' store and removes the entry. Mode 3 does the same deletion without touching
   * meta or counts.
   */
  public final boolean deleteEntry(int index, byte mode, RecordStore writeStore) {
    boolean retVal = true;
    if (mode == 0) {
      clearAll();
      load(-1, false);
    } else {
      if (mode != 3) {
        commitRecord(false, index, -1, (byte) 0, null, (byte) 0, null);
      }
      if (mode == 1) {
        toggleFlag(index, flagOffset);
      } else {
        try {
          if (mode == 2) {
            if (isFlagSet(index + unreadOffset)) {
              if (childIndex != null) {
                int feedId = readInt(index + keyOffset);
                int count = countItems(feedId);
                if (count > 0) {
                  count--;
                  int address = childIndex.searchResult[1] + 4;
                  childIndex.data[address++] = (byte) (count >>> 8);
                  childIndex.data[address] = (byte) (count >>> 0);
                }
              }
              itemCount--;
            }
          }
          writeStore.deleteRecord(readInt(index + recordIdOffset));
          try {
            String fileName = new StringBuffer().append("F").append(readInt(index + recordOffset)).toString();
            RecordStore.deleteRecordStore(fileName);
          } catch (Exception ignored) {
          }
        } catch (InvalidRecordIDException e) {
        } catch (Exception e) {
          App.logError("N1: ", e);
          retVal = false;
        } finally {
          // The entry is removed even when deleting its records fails. In that case the method
          // returns false.
          removeAt(index);
        }
      }
    }
    return retVal;
  }

  private static void clearAll() {
    synchronized (App.storeLock) {
      App.closeAll();
      if (FeedController.recordStore != null) {
        try {
          FeedController.recordStore.closeRecordStore();
        } catch (Exception ignored) {
        }
        FeedController.recordStore = null;
      }
      try {
        RecordStore.deleteRecordStore(App.dataStoreName);
      } catch (Exception ignored) {
      }
      try {
        String[] stores = RecordStore.listRecordStores();
        for (int i = 0; stores != null && i < stores.length; i++) {
          if (stores[i].charAt(0) == 'L' || stores[i].charAt(0) == 'F') {
            RecordStore.deleteRecordStore(stores[i]);
          }
        }
      } catch (Exception ignored) {
      }
      try {
        RecordStore.deleteRecordStore(App.indexStoreName);
      } catch (Exception ignored) {
      }
    }
  }

  public final boolean isFlagSet(int index) {
    if (index >= dataSize) {
      return false;
    }
    return data[index] > (byte) 0;
  }

  public final int readInt(int pos) {
    if (pos >= dataSize) {
      return 0;
    }
    return (data[pos + 0] & 0xFF) << 24 | (data[pos + 1] & 0xFF) << 16 | (data[pos + 2] & 0xFF) << 8 |
            data[pos + 3] & 0xFF;
  }

  /**
   * Inserts entryBuffer at its sorted position. It returns that byte offset, or -1 without
   * changing anything when an equal entry is already stored.
   */
  private int appendEntry() {
    int desiredIndex = -1;
    binarySearch(entryBuffer, searchResult);

    if (searchResult[0] == 0) {
      desiredIndex = searchResult[1];
      // Grows the array by 1024 bytes. The >= test also grows it when the new entry would exactly
      // fill the array.
      if (data == null || dataSize + entrySize >= data.length) {
        byte[] tmp = new byte[(dataSize > 0) ? (data.length + 1024) : 1024];
        if (data != null) {
          System.arraycopy(data, 0, tmp, 0, data.length);
        }
        data = tmp;
      }

      if (dataSize > 0) {
        System.arraycopy(data, desiredIndex, data, desiredIndex + entrySize, dataSize - desiredIndex);
      }

      System.arraycopy(entryBuffer, 0, data, desiredIndex, entryBuffer.length);
      dataSize += entrySize;
    }

    return desiredIndex;
  }

  /**
   * Compares two entries field by field using the width codes in keyLayout (0 = 1 byte, 1 = 2
   * bytes, 2 = 4 bytes). It returns -1, 0 or 1 and stops with 0 once the field starting at
   * b.length - bytes compares equal.
   */
  private int compareKeys(int[] keyLayout, int layoutPart, byte[] a, int ai, byte[] b, int bi) {
    int bytes = 0, a2 = 0, b2 = 0;
    while (true) {
      int keyPart = keyLayout[layoutPart];
      int a1 = a[ai] & 0x000000FF;
      int b1 = b[bi] & 0x000000FF;

      switch (keyPart) {
        case 0:
          bytes = 1;
          break;

        case 1:
          bytes = 2;
          a1 = ((a[ai] & 0x000000FF) << 8) | (a[ai + 1] & 0x000000FF);
          b1 = ((b[bi] & 0x000000FF) << 8) | (b[bi + 1] & 0x000000FF);
          break;

        case 2:
          bytes = 4;
          a1 = (a[ai] & 0x000000FF) << 24 | (a[ai + 1] & 0x000000FF) << 16 | (a[ai + 2] & 0x000000FF) << 8 |
                  (a[ai + 3] & 0x000000FF);
          b1 = (b[bi] & 0x000000FF) << 24 | (b[bi + 1] & 0x000000FF) << 16 | (b[bi + 2] & 0x000000FF) << 8 |
                  (b[bi + 3] & 0x000000FF);
          break;

        default:
          break;
      }

      // The count field of a type 2 entry is forced equal, so child entries are ordered and
      // matched by key alone.
      if (nodeType == 2 && keyPart == 1) {
        a1 = b1;
      }

      if (a1 < b1) {
        // Unless keyType is 1, the value field of types 0 and 1 and the first field of type 3 sort
        // in descending order, so larger values come first.
        if (keyType != 1 && (nodeType <= 1 && bi == valueOffset)) {
          return 1;
        }
        if (keyType != 1 && (nodeType == 3 && bi == 0)) {
          return 1;
        }
        return -1;

      } else if (a1 > b1) {
        if (keyType != 1 && (nodeType <= 1 && bi == valueOffset)) {
          return -1;
        }
        if (keyType != 1 && (nodeType == 3 && bi == 0)) {
          return -1;
        }
        return 1;
      }

      if (bi == b.length - bytes) {
        return 0;
      } else {
        bi += bytes;
        ai += bytes;
        layoutPart++;
      }
    }
  }

  /**
   * result[0] is 1 when an equal entry exists and 0 when none does. result[1] is the byte offset
   * of the match or of the insertion point. For example, a miss between entries 2 and 3 of a
   * 19-byte index gives 3 * 19 = 57.
   */
  private void binarySearch(byte[] key, int[] result) {
    int mid = 0;
    int lo = 0;
    int hi = (dataSize / entrySize) - 1;

    int[] keyLayout = keyLayouts[nodeType];

    while (lo <= hi) {
      mid = (lo + hi) >> 1;

      int i = compareKeys(keyLayout, 0, data, mid * entrySize, key, 0);

      switch (i) {
        case 1:
          hi = mid - 1;
          break;

        case -1:
          lo = mid + 1;
          break;

        default:
          result[0] = 1;
          result[1] = mid * entrySize;
          return;
      }
    }

    result[0] = 0;
    result[1] = lo * entrySize;
  }

  /**
   * entryCount -1 means a default 1024-byte buffer. Returns true only when the index was read from
   * existing records.
   */
  public final boolean load(int entryCount, boolean create) {
    boolean retVal = false;
    RecordStore indexStore = null;
    try {
      synchronized (App.storeLock) {
        App.openStore();
        indexStore = App.metaStore;

        if (create || indexStore.getNumRecords() <= 0) {
          if (entryCount == -1) {
            if (data == null || data.length < 1024) {
              data = new byte[1024];
            }
          } else if (dataSize < entrySize * entryCount) {
            data = new byte[entrySize * entryCount];
          }

          if (nodeType == 0) {
            childIndex = new RecordIndex((byte) 2, (byte) 0);
          }
          metaIndex = new RecordIndex((byte) 3, (byte) 0);
          dataSize = 0;
        } else {
          // Record 1 is the 6-byte header: version 1, nodeType, keyType, entrySize, and itemCount
          // as 16 bits. Record 2 holds the entries and record 3 the meta entries, the same order
          // save writes them in.
          byte[] input = new byte[indexStore.getRecordSize(1)];
          indexStore.getRecord(1, input, 0);

          nodeType = input[1];
          keyType = input[2];
          entrySize = input[3];
          itemCount = (short) (((input[4] & 0xFF) << 8) | ((input[5] & 0xFF)));

          dataSize = indexStore.getRecordSize(2);
          if (dataSize == 0) {
            data = new byte[1024];
          } else {
            data = new byte[dataSize];
          }
          indexStore.getRecord(2, data, 0);

          // rebuild the per-feed unread counts in the child index
          if (nodeType == 0) {
            childIndex = new RecordIndex((byte) 2, (byte) 0);

            for (int i = dataSize - entrySize; i >= 0; i -= entrySize) {
              boolean unread = isFlagSet(i + unreadOffset);
              int feedId = readInt(i + keyOffset);
              // Child counts are not stored, so they are rebuilt here with the same priming step
              // insertEntry uses.
              int count = countItems(feedId);
              if (childIndex.searchResult[0] == 0) {
                childIndex.entryBuffer[5] = (byte) (unread ? 1 : 0);
                childIndex.appendEntry();
              } else if (unread) {
                count++;
                int offset = childIndex.searchResult[1] + 4;
                childIndex.data[offset++] = (byte) (count >>> 8);
                childIndex.data[offset] = (byte) (count >>> 0);
              }
            }
          }

          metaIndex = new RecordIndex((byte) 3, (byte) 0);

          metaIndex.dataSize = indexStore.getRecordSize(3);
          if (metaIndex.dataSize > 0) {
            metaIndex.data = new byte[metaIndex.dataSize];
            indexStore.getRecord(3, metaIndex.data, 0);
            metaIndex.dirty = false;
          }

          retVal = true;
        }

        if (metaIndex.data == null) {
          // Fallback room for four 14-byte meta entries (56 bytes).
          metaIndex.data = new byte[metaIndex.entrySize * 4];
        }
      }
    } catch (InvalidRecordIDException e) {
    } catch (Exception e) {
      App.logError("N2: ", e);
    }
    return retVal;
  }

  public final void save() {
    int state = 0;
    RecordStore indexStore = null;
    // In mode 1 the index store is deleted first, so getNumRecords below is 0 and all three
    // records are added fresh.
    if (App.rebuildMode == 1) {
      synchronized (App.storeLock) {
        try {
          App.closeAll();
          RecordStore.deleteRecordStore(App.indexStoreName);
        } catch (Exception ignored) {
        }
      }
    }
    try {
      synchronized (App.storeLock) {
        App.openStore();
        indexStore = App.metaStore;
        // state records the last step reached, so a logged failure shows where saving stopped.
        state = 1;

        byte[] staticData = new byte[6];
        staticData[0] = (byte) 1;
        staticData[1] = nodeType;
        staticData[2] = keyType;
        staticData[3] = (byte) entrySize;
        staticData[4] = (byte) (itemCount >>> 8);
        staticData[5] = (byte) (itemCount >>> 0);

        state = 2;
        if (indexStore.getNumRecords() == 0) {
          indexStore.addRecord(staticData, 0, staticData.length);

          indexStore.addRecord(data, 0, dataSize);

          indexStore.addRecord(metaIndex.data, 0, metaIndex.dataSize);
          metaIndex.dirty = false;

        } else {
          state = 3;
          indexStore.setRecord(1, staticData, 0, staticData.length);

          state = 4;
          indexStore.setRecord(2, data, 0, dataSize);

          state = 5;
          // On update, the meta record is rewritten only when it has changed.
          if (metaIndex.dirty) {
            indexStore.setRecord(3, metaIndex.data, 0, metaIndex.dataSize);
            metaIndex.dirty = false;
          }

          state = 6;
        }
      }
    } catch (Exception e) {
      App.logError(new StringBuffer().append("(").append(state).append(") N3: ").toString(), e);
    }
  }

  public final boolean visitRecord(byte mode, int recordId, int offset, int postId,
                                   int feedId, boolean unread, boolean marked, boolean unanswered, FeedController feed) {
    boolean hasNext = true;
    RecordStore dataStore = null;
    StringBuffer subject = null;
    StringBuffer body = null;

    // Record ids in a RecordStore start at 1, so 0 here means no stored record.
    if (!App.memoryOnly && recordId == 0) {
      return false;
    }

    try {
      try {
        int recLen = 0;
        synchronized (App.storeLock) {
          if (!App.memoryOnly) {
            if (App.dataStore == null) {
              App.openStore();
            }
            dataStore = App.dataStore;

            recLen = dataStore.getRecordSize(recordId);

            if (readBuffer == null || recLen > readBuffer.length) {
              readBuffer = new byte[recLen];
            }
          }

          if (readStream == null) {
            readStream = new ReusableByteStream(readBuffer);
            readInput = new DataInputStream(readStream);
          } else {
            readStream.setBuffer(readBuffer, recLen);
            readInput.reset();
          }

          if (!App.memoryOnly) {
            dataStore.getRecord(recordId, readBuffer, 0);
          }
        }

        // Record layout: a leading short that is skipped, a length-prefixed subject, then for
        // modes 0 and 2 a compressed flag and a length-prefixed body.
        readInput.readShort();

        int strLen = readInput.readUnsignedShort();

        if (textBuffer == null || strLen > textBuffer.length) {
          textBuffer = new byte[strLen];
        }
        readInput.read(textBuffer, 0, strLen);
        subject = ReusableByteStream.decodeUtf8(textBuffer, strLen);

        if (mode == 0 || mode == 2) {
          boolean compressed = readInput.readBoolean();
          strLen = readInput.readUnsignedShort();
          if (strLen > textBuffer.length) {
            textBuffer = new byte[strLen];
          }
          readInput.read(textBuffer, 0, strLen);

          if (compressed) {
            // uncompressed size is stored little-endian in the last four bytes
            int ss = (((textBuffer[strLen - 4] & 0x000000FF) | (textBuffer[strLen - 3] & 0x000000FF) << 8) |
                    (textBuffer[strLen - 2] & 0x000000FF) << 16) | (textBuffer[strLen - 1] & 0x000000FF) << 24;
            ReusableByteStream bodyStream = new ReusableByteStream(textBuffer);
            GzipReader gz = new GzipReader(bodyStream, ss);
            gz.inflateAll();
            body = ReusableByteStream.decodeUtf8(gz.window, gz.window.length);
          } else {
            body = ReusableByteStream.decodeUtf8(textBuffer, strLen);
          }
        }

        hasNext = feed.onDataReady(mode, subject,
                offset, feedId, unread, marked, body);

        // Buffers over 1024 bytes are dropped after use so they are not held between calls.
        if (readBuffer.length > 1024) {
          readBuffer = null;
        }
        if (textBuffer.length > 1024) {
          textBuffer = null;
        }

      } catch (Exception e) {
        App.logError("N4: ", e);
      }
    } finally {
    }

    // This is true when an exception occurred before the callback ran.
    return hasNext;
  }

  public static boolean exists(int fileId) {
    boolean exists = false;
    RecordStore fileStore = null;
    try {
      String fileName = new StringBuffer().append("F").append(fileId).toString();
      fileStore = RecordStore.openRecordStore(fileName, false);
      if (fileStore != null) {
        exists = true;
        fileStore.closeRecordStore();
      }
    } catch (Exception ignored) {
    }
    return exists;
  }

  public static byte[] readFileBytes(int fileId) {
    byte[] b = null;
    RecordStore fileStore = null;
    try {
      String fileName = new StringBuffer().append("F").append(fileId).toString();
      fileStore = RecordStore.openRecordStore(fileName, false);
      if (fileStore != null) {
        int recordLength = fileStore.getRecordSize(1);
        b = new byte[recordLength];
        fileStore.getRecord(1, b, 0);
      }
    } catch (Exception ignored) {
    }
    try {
      if (fileStore != null) {
        fileStore.closeRecordStore();
      }
    } catch (Exception ignored) {
    }
    return b;
  }

  public static void writeFileBytes(int fileId, byte[] b, int size) {
    RecordStore fileStore = null;
    try {
      String fileName = new StringBuffer().append("F").append(fileId).toString();
      fileStore = RecordStore.openRecordStore(fileName, true);
      // This appends, so the bytes land in record 1 only for a store that did not exist yet.
      fileStore.addRecord(b, 0, size);
    } catch (Exception ignored) {
    }
    try {
      if (fileStore != null) {
        fileStore.closeRecordStore();
      }
    } catch (Exception ignored) {
    }
  }

  public final void applyOps(FeedController feed, short operations, int startIndex, int endIndex,
                              int integerArg) {
    RecordIndex newIndex = null;
    RecordStore dataStore = null;

    // When bits 0x10 and 0x200 are both set, the whole index is wiped instead.
    if ((operations & 0x10) <= 0 || (operations & 0x200) <= 0) {

      if ((operations & 0x80) > 0) {
        newIndex = new RecordIndex(App.indexView == 3 ? (byte) 1 : (byte) 0, App.oldestFirst ? (byte) 1 : (byte) 0);
        newIndex.load(dataSize / entrySize, true);
      }

      int purged = 1;

      // These operations always cover the full index.
      if ((operations & 0x80) > 0 || (operations & 0x40) > 0 ||
              (operations & 0x200) > 0) {
        startIndex = 0;
        endIndex = dataSize / entrySize;
      }

      boolean removing = (operations & 0x10) > 0 || (operations & 0x20) > 0;
      // The range ends where a flagged probe with key 0 would sort, before every flagged entry: its
      // value is the one that sorts first in this key order. With 0x40 it starts there instead.
      int firstValue = keyType == 1 ? 0 : Integer.MAX_VALUE;
      if (removing && (operations & 0x200) > 0) {
        endIndex = insertSimpleEntry(true, 0, false, false, firstValue) / entrySize;
      }

      boolean purging = (operations & 0x40) > 0;
      if (purging) {
        startIndex = insertSimpleEntry(true, 0, false, false, firstValue) / entrySize;
        synchronized (App.storeLock) {
          App.openStore();
          dataStore = App.dataStore;
        }
      }

      // Runs from the highest index down, so removing an entry does not shift the entries still to
      // be visited.
      for (int i = endIndex - 1; i >= startIndex; i--) {
        int offset = i * entrySize;

        if ((operations & 1) > 0 || (operations & 2) > 0) {
          boolean markUnread = (operations & 2) != 0;
          boolean unread = isFlagSet(offset + unreadOffset);
          // Bit 1 changes only unread entries and bit 2 only read ones.
          if (!unread && !markUnread || unread && markUnread) {
            continue;
          }
          toggleFlag(offset, unreadOffset);

        } else if ((operations & 4) > 0 || (operations & 8) > 0) {
          commitRecord((operations & 4) > 0, offset, integerArg,
                  ((operations & 0x400) > 0) ? (byte) 2 : (byte) 0,
                  null, (byte) 0, null);

        } else if (removing) {
          if ((operations & 0x20) > 0) {
            // With 0x20, unread or marked entries are kept.
            if (isFlagSet(offset + unreadOffset) || isFlagSet(offset + markedOffset)) {
              continue;
            }
          }
          deleteEntry(offset, (byte) 1, null);
          feed.removedCount--;

        } else if (purging && isFlagSet(offset + flagOffset)) {
          if (!feed.running) { //aborted by user
            break;
          }
          deleteEntry(offset, (byte) 3, dataStore);
          feed.updateProgress(endIndex - startIndex, purged++);
        } else if ((operations & 0x80) > 0) {
          boolean isSimple = isFlagSet(offset + flagOffset);

          int dataPtr = readInt(offset + recordIdOffset);
          // Flagged entries are copied with only their data pointer.
          if (!isSimple) {
            newIndex.insertEntry(isSimple, readInt(offset + keyOffset),
                    isFlagSet(offset + unreadOffset), isFlagSet(offset + markedOffset),
                    readInt(offset + valueOffset), readInt(offset + recordOffset), dataPtr);
          } else {
            newIndex.insertEntry(isSimple, 0, false, false, 0, 0, dataPtr);
          }
        }
        // Yields on each entry so other threads can run during long passes.
        Thread.yield();
      }

      // The rebuilt index shares the existing meta index and replaces feed.index. The save below
      // therefore writes the new index.
      if ((operations & 0x80) > 0) {
        newIndex.metaIndex = metaIndex;
        feed.index = newIndex;
        feed.stale = false;
      }
    } else {
      deleteEntry(0, (byte) 0, null);
    }

    feed.index.save();
  }

  public static void resetAll(FeedController feed, boolean nukeAll) {
    synchronized (FeedController.lock == null ? feed : FeedController.lock) {
      feed.running = false;
      clearAll();
      try {
        RecordStore.deleteRecordStore("bookmarks");
      } catch (Exception ignored) {
      }
      try {
        RecordStore.deleteRecordStore("feeds");
      } catch (Exception ignored) {
      }
      try {
        RecordStore.deleteRecordStore("images");
      } catch (Exception ignored) {
      }
      // The "prefs" store is deleted only when nukeAll is set.
      if (nukeAll) {
        try {
          RecordStore.deleteRecordStore("prefs");
        } catch (Exception ignored) {
        }
      }
      if (feed.index != null) {
        feed.index = null;
        feed.index = new RecordIndex(App.indexView == 3 ? (byte) 1 : (byte) 0, App.oldestFirst ? (byte) 1 : (byte) 0);
        // The stores were just deleted, so this loads an empty index.
        feed.index.load(-1, false);
      }
      Bookmark.loadRecords((byte) 1);
      Bookmark.loadRecords((byte) 2);
      Bookmark.rebuildVisible(App.indexView, true, false);
    }
  }
}
