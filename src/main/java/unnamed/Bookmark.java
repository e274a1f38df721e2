/*
 * Holds folder entries (kind 1) in bookmarks, feed entries in feeds and parsed pending entries in
 * pendingItems as static arrays, along with view state. parseCategories fills the lists through
 * insertEntry as it walks the XML. loadRecords and saveRecords move the bookmarks or feeds list,
 * as one record, to and from a record store. rebuildVisible flattens the lists into visibleItems
 * for display, using findChildRange to find the feeds under each folder. Entries point to their
 * folder by position in bookmarks (parentIndex), and insertEntry, removeEntry and loadRecords
 * reset each entry's index to its current position.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;

import javax.microedition.rms.InvalidRecordIDException;
import javax.microedition.rms.RecordStore;

public final class Bookmark {

    /**
     * 1 for folders in bookmarks; 2 for feeds and for the laterEntry and searchResults entries; 8
     * for entries parseCategories adds to pendingItems.
     */
    public byte
            kind;
    /**
     * index is the entry's position in its own array; pageId is the numeric id parsed from the
     * tag's first attribute, and findChildRange uses it to match feeds to folders.
     */
    public int
            index,
            pageId;
    public String
            title,
            description;
    public byte
            flags;
    /**
     * parentIndex is the parent folder's position in bookmarks, or -1 at top level; level is the
     * indent that rebuildVisible assigns (0, 6 or 12).
     */
    public int
            parentIndex,
            level;
    /**
     * Stored as an empty string when null and turned back into null on load.
     */
    public String
            url = null;
    public int
            order;

    /**
     * These view-state fields are written and read only with the bookmarks record, never with the
     * feeds record.
     */
    public static long
            lastUpdate;
    public static int
            offset;
    public static byte
            selection = -1;
    public static int
            savedScrollX = 0,
            savedScrollY = 0;
    public static String
            lastName = App.EMPTY,
            lastLink = App.EMPTY,
            lastState = App.EMPTY;

    public static Bookmark[]
            feeds = null;
    /**
     * Entries built on demand that belong to no list (index -1) and are never saved;
     * rebuildVisible can put them at the front of visibleItems.
     */
    public static Bookmark
            laterEntry = null,
            searchResults = null;
    public static Bookmark[]
            bookmarks = null;
    /**
     * Positions in bookmarks of the entries whose parentIndex is -1.
     */
    public static int[]
            rootIndexes = null;
    /**
     * A reused buffer that may be longer than needed; only the first visibleCount slots are valid.
     */
    public static Bookmark[]
            visibleItems = null;
    public static int
            visibleCount = 0;
    public static Bookmark[]
            pendingItems = null;

    /**
     * Scratch space for tag text in parseCategories, created on first use and reset before each
     * read.
     */
    private static ExposedByteStream
            buffer = null;

    /**
     * Copies the chosen list into a new array one slot longer, then swaps it in: kind 1 uses
     * bookmarks, 2 uses feeds, any other kind uses pendingItems. An index of -1 appends; otherwise
     * the entry goes in at index and later entries shift up. For example, with 3 feeds and index
     * 1, old entries 1 and 2 move to 2 and 3, and 1 is returned. Returns the new entry's position.
     * On an empty list only -1 or 0 fit as the index.
     */
    public static final int insertEntry(byte kind, int pageId, int parentIndex, String title, String description, byte flags, int index) {
        Bookmark[] newList = null;
        int[] newRoots = null;
        Bookmark[] oldList;
        if (kind == 1) {
            oldList = bookmarks;
        } else if (kind == 2) {
            oldList = feeds;
        } else {
            oldList = pendingItems;
        }
        int oldCount = 0;
        if (oldList != null) {
            oldCount = oldList.length;
            newList = new Bookmark[oldCount + 1];
            if (index != -1) {
                System.arraycopy(oldList, 0, newList, 0, index);
                // Copies the tail from index onward one slot higher, leaving newList[index] free
                // for the new entry.
                System.arraycopy(oldList, index, newList, index + 1, oldCount - index);
            } else {
                System.arraycopy(oldList, 0, newList, 0, oldCount);
            }
            if (kind == 1 && parentIndex == -1) {
                newRoots = new int[rootIndexes.length + 1];
                System.arraycopy(rootIndexes, 0, newRoots, 0, rootIndexes.length);
            }
        } else {
            newList = new Bookmark[1];
        }
        // The top-level branch also runs when rootIndexes is still null, so the first root gets a
        // one-slot array.
        if (kind == 1 && parentIndex == -1) {
            if (rootIndexes != null) {
                newRoots = new int[rootIndexes.length + 1];
                System.arraycopy(rootIndexes, 0, newRoots, 0, rootIndexes.length);
            } else {
                newRoots = new int[1];
            }
        }
        Bookmark entry = new Bookmark();
        entry.kind = kind;
        entry.pageId = pageId;
        entry.parentIndex = parentIndex;
        entry.title = title;
        entry.description = description;
        entry.flags = flags;
        if (index == -1) {
            entry.index = oldCount;
            newList[oldCount] = entry;
        } else {
            entry.index = index;
            newList[index] = entry;
        }
        // Renumbers every entry, because an insertion in the middle moves all the later ones.
        for (int i = 0; i < oldCount + 1; i++) {
            newList[i].index = i;
        }
        if (kind == 1) {
            bookmarks = newList;
            if (parentIndex == -1) {
                rootIndexes = newRoots;
                // Stores oldCount, the position an appended entry takes.
                rootIndexes[rootIndexes.length - 1] = oldCount;
            }
        } else if (kind == 2) {
            feeds = newList;
        } else {
            pendingItems = newList;
        }
        return index == -1 ? oldCount : index;
    }

    /**
     * When is_final is false, removes the entry at index from bookmarks (kind 1) or feeds (any
     * other kind) and renumbers. When it is true, it clears whole lists: kind 8 clears
     * pendingItems, and any other kind clears bookmarks, rootIndexes and feeds together.
     */
    public static final void removeEntry(byte kind, int index, boolean is_final) {
        if (!is_final) {
            Bookmark[] oldList;
            Bookmark[] newList = null;
            int oldCount = 0;
            if (kind == 1) {
                oldList = bookmarks;
            } else {
                oldList = feeds;
            }
            if (oldList != null) {
                oldCount = oldList.length;
                oldList[index] = null;
                newList = new Bookmark[oldCount - 1];
                if (index > 0) {
                    System.arraycopy(oldList, 0, newList, 0, index);
                }
                // With 4 entries and index 1, entry 0 is copied first, then entries 2 and 3 land
                // at positions 1 and 2.
                System.arraycopy(oldList, index + 1, newList, index, (oldCount - index) - 1);
            }
            // If the list was null, newCount is -1, the loop does not run and the list stays null.
            int newCount = oldCount - 1;
            for (int i = 0; i < newCount; i++) {
                newList[i].index = i;
            }
            if (kind == 1) {
                bookmarks = newList;
                return;
            } else {
                feeds = newList;
                return;
            }
        } else if (kind != 8) {
            if (bookmarks != null) {
                for (int i = 0; i < bookmarks.length; i++) {
                    bookmarks[i] = null;
                }
            }
            bookmarks = null;
            rootIndexes = null;
            if (feeds != null) {
                for (int i = 0; i < feeds.length; i++) {
                    feeds[i] = null;
                }
            }
            feeds = null;
            return;
        } else {
            if (pendingItems != null) {
                for (int i = 0; i < pendingItems.length; i++) {
                    pendingItems[i] = null;
                }
            }
            pendingItems = null;
        }
    }

    /**
     * Bit 2 of kind searches all of feeds; otherwise bit 4 searches the valid part of
     * visibleItems. Only kind 2 entries with the given pageId match, so folders are skipped.
     * Returns the position in the list searched, or -1.
     */
    public static final int indexOfPage(byte kind, int pageId) {
        Bookmark[] list = null;
        int count = 0;
        if ((kind & 2) != 0) {
            list = feeds;
            // Bit 2 takes priority, and feeds must not be null when it is set.
            count = feeds.length;
        } else if ((kind & 4) != 0) {
            list = visibleItems;
            count = visibleCount;
        }
        if (list != null) {
            for (int i = 0; i < count; i++) {
                Bookmark entry = list[i];
                if (entry.pageId == pageId && entry.kind == 2) {
                    return i;
                }
            }
        }
        return -1;
    }

    /**
     * Finds the first and last index in feeds whose folder matches the given ids.
     * Returns {-1, -1} if none match.
     */
    public static final int[] findChildRange(int parent_id, int page_id) {
        // Feeds that belong to one folder must sit next to each other: the first mismatch after a
        // match closes the range.
        int[] range = {-1, -1};
        int i;
        for (i = 0; i < feeds.length; i++) {
            Bookmark entry = feeds[i];
            // Every feed needs a valid parentIndex into bookmarks.
            Bookmark parent = bookmarks[entry.parentIndex];
            boolean match = true;
            // With page_id -1, a feed matches when its folder's top-level ancestor (the folder
            // itself, or its parent) has pageId parent_id. That gathers every feed under a
            // top-level folder.
            if (page_id == -1) {
                if (parent.parentIndex != -1) {
                    if (bookmarks[parent.parentIndex].pageId != parent_id) {
                        match = false;
                    }
                } else {
                    if (parent.pageId != parent_id) {
                        match = false;
                    }
                }
            } else if (parent.parentIndex != -1) {
                if (parent.pageId != page_id || bookmarks[parent.parentIndex].pageId != parent_id) {
                    match = false;
                }
            } else if (page_id != 0) {
                match = false;
            } else if (parent.pageId != parent_id) {
                match = false;
            }
            if (match && range[0] == -1) {
                range[0] = i;
            } else if (!match && range[0] != -1 && range[1] == -1) {
                range[1] = i - 1;
                break;
            }
        }
        // When the matching run reaches the end, i equals feeds.length, so the range closes at the
        // last feed.
        if (range[0] != -1 && range[1] == -1) {
            range[1] = i - 1;
        }
        return range;
    }

    /**
     * Gives the folder title for a feed in a top-level folder; otherwise gives the parent folder's
     * title, a comma and the folder's title, for example "News, Tech".
     */
    public static final String buildPathLabel(Bookmark feed) {
        String result = null;
        Bookmark folder = bookmarks[feed.parentIndex];
        if (folder.parentIndex == -1) {
            result = folder.title;
        } else {
            String parent_title = folder.title;
            folder = bookmarks[folder.parentIndex];
            StringBuffer stringBuffer = new StringBuffer();
            stringBuffer.append(folder.title).append(", ");
            result = stringBuffer.toString() + parent_title;
        }
        return result;
    }

    /**
     * Creates the kind 2, flags 5 entry once and only changes its title on later calls. The title
     * holds the query in quotes after markup that starts bold text.
     */
    public static final void setSearchResults(String value) {
        if (searchResults == null) {
            searchResults = new Bookmark();
            searchResults.kind = 2;
            searchResults.pageId = -1;
            searchResults.parentIndex = -1;
            searchResults.flags = 5;
            searchResults.url = null;
            searchResults.order = -1;
            searchResults.index = -1;
        }
        StringBuffer stringBuffer = new StringBuffer();
        stringBuffer.append("Search results for <b>'").append(value).append("'");
        searchResults.title = stringBuffer.toString();
    }

    /**
     * Reads record 1 of the "bookmarks" store (name_id 1) or the "feeds" store (any other value),
     * creating the store if it is missing. The layout matches saveRecords. Returns true only when
     * a record was parsed. laterEntry is created first, whether or not anything is loaded.
     */
    public static final boolean loadRecords(byte name_id) {
        boolean result = false;
        RecordStore rs = null;
        try {
            if (laterEntry == null) {
                laterEntry = new Bookmark();
                laterEntry.kind = 2;
                laterEntry.pageId = -1;
                laterEntry.parentIndex = -1;
                laterEntry.title = "Marked for later";
                laterEntry.flags = 4;
                laterEntry.url = null;
                laterEntry.order = -1;
                laterEntry.index = -1;
            }
            rs = RecordStore.openRecordStore(name_id == 1 ? "bookmarks" : "feeds", true);
            if (rs.getNumRecords() > 0) {
                // The buffer is sized exactly to record 1. If a non-empty store has no record 1,
                // InvalidRecordIDException is caught and false is returned.
                byte[] output = new byte[rs.getRecordSize(1)];
                ByteArrayInputStream bis = new ReusableByteStream(output);
                DataInputStream din = new DataInputStream(bis);
                rs.getRecord(1, output, 0);
                // Skips the leading short that saveRecords always writes as 1.
                din.readShort();
                if (name_id == 1) {
                    lastUpdate = din.readLong();
                    offset = din.readShort();
                    App.viewMode = din.readByte();
                    lastName = din.readUTF();
                    lastLink = din.readUTF();
                    lastState = din.readUTF();
                    selection = din.readByte();
                    savedScrollX = din.readInt();
                    savedScrollY = din.readInt();
                }
                short numRecords = din.readShort();
                if (name_id == 1) {
                    bookmarks = new Bookmark[numRecords];
                    // The root count comes from the stored header and the loop fills it as
                    // top-level entries appear. If there are more roots than that count, the
                    // out-of-bounds error is logged by the general handler.
                    rootIndexes = new int[din.readShort()];
                } else {
                    feeds = new Bookmark[numRecords];
                }
                int index = 0;
                for (int i = 0; i < numRecords; i++) {
                    Bookmark entry = new Bookmark();
                    entry.kind = din.readByte();
                    entry.pageId = din.readInt();
                    entry.parentIndex = din.readShort();
                    entry.title = din.readUTF();
                    entry.flags = din.readByte();
                    entry.url = din.readUTF();
                    if (entry.url.length() == 0) {
                        entry.url = null;
                    }
                    entry.order = din.readInt();
                    // Positions are not stored; each index comes from the order of the entries in
                    // the record.
                    entry.index = i;
                    if (name_id == 1) {
                        bookmarks[i] = entry;
                        if (entry.parentIndex == -1) {
                            rootIndexes[index] = i;
                            index++;
                        }
                    } else {
                        feeds[i] = entry;
                    }
                }
                bis.close();
                din.close();
                if (App.debugMode && !App.cleanupPending) {
                    System.gc();
                }
                result = true;
            } else if (name_id == 1) {
                bookmarks = null;
                lastUpdate = 0;
                offset = -480;
                selection = -1;
                savedScrollX = 0;
                savedScrollY = 0;
            } else {
                feeds = null;
            }
        } catch (InvalidRecordIDException ex) {
            // no first record: nothing to load
        } catch (Exception ex2) {
            App.logError("K1: ", ex2);
        } finally {
            // Runs on every path, so the store is closed even after a parse error.
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
        }
        return result;
    }

    /**
     * Writes nothing while the chosen list is null. Otherwise writes the whole list as record 1:
     * added when the store is empty, overwritten when it is not.
     */
    public static final void saveRecords(byte name_id) {
        if ((name_id == 1 && bookmarks == null) || (name_id == 2 && feeds == null)) {
            return;
        }
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore(name_id == 1 ? "bookmarks" : "feeds", true);
            // ExposedByteStream hands over its internal buffer with size(), so the record is
            // written from the buffer directly instead of a copy from toByteArray.
            ExposedByteStream array = new ExposedByteStream(128);
            DataOutputStream out = new DataOutputStream(array);
            int numRecords = name_id == 1 ? bookmarks.length : feeds.length;
            out.writeShort(1);
            if (name_id == 1) {
                out.writeLong(lastUpdate);
                out.writeShort(offset);
                out.writeByte(App.viewMode);
                out.writeUTF(lastName);
                out.writeUTF(lastLink);
                out.writeUTF(lastState);
                out.writeByte(selection);
                out.writeInt(savedScrollX);
                out.writeInt(savedScrollY);
            }
            // Counts and parentIndex are written as shorts, so values above 32767 would not read
            // back the same way.
            out.writeShort(numRecords);
            if (name_id == 1) {
                // rootIndexes must not be null whenever bookmarks is not null.
                out.writeShort(rootIndexes.length);
            }
            for (int i = 0; i < numRecords; i++) {
                Bookmark entry = name_id == 1 ? bookmarks[i] : feeds[i];
                out.writeByte(entry.kind);
                out.writeInt(entry.pageId);
                out.writeShort(entry.parentIndex);
                out.writeUTF(entry.title);
                out.writeByte(entry.flags);
                // writeUTF cannot take a null, so a missing url is stored as an empty string.
                out.writeUTF(entry.url == null ? App.EMPTY : entry.url);
                out.writeInt(entry.order);
            }
            byte[] input = array.getBuffer();
            int len = array.size();
            if (rs.getNumRecords() == 0) {
                rs.addRecord(input, 0, len);
            } else {
                rs.setRecord(1, input, 0, len);
            }
            array.close();
            out.close();
        } catch (Exception ex) {
            App.logError("K2: ", ex);
        } finally {
            if (rs != null) {
                try {
                    rs.closeRecordStore();
                } catch (Exception e) {
                }
            }
            if (App.debugMode && !App.cleanupPending) {
                System.gc();
            }
        }
    }

    /**
     * base_index 0 lists every folder, each followed by its direct feeds. 1 lists only top-level
     * folders, each followed by every feed beneath it, sorted. 2 lists all feeds flat and sorted.
     * A larger value, or either list being null, empties the view. filter_search hides feeds with
     * flags 2 and puts searchResults first if it exists; with filter_manual as well, laterEntry
     * follows it.
     */
    public static void rebuildVisible(int base_index, boolean filter_search, boolean filter_manual) {
        int rootId;
        int folderId;
        if (bookmarks == null || feeds == null || base_index > 2) {
            visibleItems = null;
            visibleCount = 0;
            return;
        }
        int size = bookmarks.length + feeds.length;
        if (visibleItems == null || size > visibleItems.length) {
            visibleItems = null;
            // The 16 extra slots leave room for the one or two entries put at the front.
            visibleItems = new Bookmark[size + 16];
        }
        int count = 0;
        if (filter_search && searchResults != null) {
            count = 1;
            visibleItems[0] = searchResults;
        }
        if (filter_search && filter_manual) {
            visibleItems[count] = laterEntry;
            count++;
        }
        if (base_index <= 1) {
            for (int i = 0; i < bookmarks.length; i++) {
                Bookmark entry = bookmarks[i];
                if (base_index != 1 || entry.parentIndex == -1) {
                    // Top-level folders are not indented; nested folders get 6.
                    entry.level = entry.parentIndex == -1 ? 0 : 6;
                    visibleItems[count] = entry;
                    count++;
                    if (entry.parentIndex == -1) {
                        rootId = entry.pageId;
                        // Asking for folderId 0 returns feeds sitting directly in the top-level
                        // folder. Asking for -1 returns every feed under it, nested folders
                        // included.
                        folderId = base_index == 0 ? 0 : -1;
                    } else {
                        rootId = bookmarks[entry.parentIndex].pageId;
                        folderId = entry.pageId;
                    }
                    int[] range = findChildRange(rootId, folderId);
                    if (range[0] != -1) {
                        int listStart = count;
                        for (int j = range[0]; j <= range[1]; j++) {
                            Bookmark item = feeds[j];
                            if (!filter_search || item.flags != 2) {
                                if (base_index == 0) {
                                    // Feeds in a nested folder sit one step deeper (12) than feeds
                                    // in a top-level folder (6).
                                    item.level = folderId != 0 ? 12 : 6;
                                } else {
                                    item.level = 6;
                                }
                                visibleItems[count] = item;
                                count++;
                            }
                        }
                        if (base_index != 0) {
                            // Sorts only the feeds just added for this folder. If the filter
                            // dropped all of them, hi is below lo and nothing moves.
                            sortVisible(count - 1, listStart);
                        }
                    }
                }
            }
        } else if (base_index == 2) {
            int listStart = count;
            for (int i = 0; i < feeds.length; i++) {
                Bookmark feed = feeds[i];
                if (!filter_search || feed.flags != 2) {
                    visibleItems[count] = feed;
                    visibleItems[count].level = 0;
                    count++;
                }
            }
            sortVisible(count - 1, listStart);
        }
        visibleCount = count;
    }

    // bubble sort of visibleItems[lo..hi] by the first two letters of the title, ignoring case
    private static void sortVisible(int hi, int lo) {
        // Each pass moves the largest remaining title up to slot j. Titles must not be empty,
        // because charAt(0) is read unguarded.
        for (int j = hi; j >= lo; j--) {
            for (int i = lo; i < j; i++) {
                String s1 = visibleItems[i].title;
                String s2 = visibleItems[i + 1].title;
                int compare_result = Character.toLowerCase(s1.charAt(0)) - Character.toLowerCase(s2.charAt(0));
                if (compare_result == 0) {
                    try {
                        // A one-letter title throws here, and the caught exception leaves
                        // compare_result at 0, so the pair stays in place. For "apple" and
                        // "Avocado", 'a' equals 'a', then 'p' minus 'v' is negative, so there is
                        // no swap.
                        compare_result = Character.toLowerCase(s1.charAt(1)) - Character.toLowerCase(s2.charAt(1));
                    } catch (IndexOutOfBoundsException e) {
                    }
                }
                if (compare_result > 0) {
                    Bookmark temp = visibleItems[i];
                    visibleItems[i] = visibleItems[i + 1];
                    visibleItems[i + 1] = temp;
                }
            }
        }
    }

    /**
     * Recursive parse up to the matching end event (3) or until obj.running turns false. With op
     * 1, each bookmark tag becomes a folder under parentIndex and its content is parsed with it as
     * parent. A feed's title adds a kind 2 entry to feeds (op 1) or kind 8 to pendingItems. Other
     * tags give the enclosing folder its title. Tag names are compared by reference against the
     * XmlPullParser constants.
     */
    public static void parseCategories(FeedController obj, int op, XmlPullParser parser, int parentIndex, int[] feed_orders, int total) {
        // Keeps the position of the last entry inserted, so a later link tag can attach its text
        // to that pending item.
        int entryIndex = -1;
        boolean is_bookmarks = op == 1;
        try {
            if (buffer == null) {
                buffer = new ExposedByteStream(64);
            }
            while (obj.running && parser.nextEvent() != 3) {
                if (parser.eventType == 2) {
                    String tagName = parser.name;
                    if (tagName == XmlPullParser.TAG_BOOKMARK) {
                        if (is_bookmarks) {
                            // A folder's title stays empty until a plain tag inside it supplies
                            // one.
                            entryIndex = insertEntry((byte) 1, Integer.parseInt(parser.getAttributeValue(0)), parentIndex, App.EMPTY, null, (byte) 1, -1);
                        }
                        parseCategories(obj, op, parser, entryIndex, feed_orders, total);
                    } else if (tagName == XmlPullParser.TAG_FEED) {
                        int page_id = Integer.parseInt(parser.getAttributeValue(0));
                        // Reads the feed's child tags up to its end event, reporting progress and
                        // buffering each tag's text before deciding what the tag is.
                        while (obj.running) {
                            int eventType = parser.nextEvent();
                            if (eventType == 3) {
                                break;
                            } else if (parser.eventType == 2) {
                                obj.updateProgress(total, parser.position);
                                tagName = parser.name;
                                buffer.reset();
                                parser.readTextInto(buffer);
                                if (tagName == XmlPullParser.TAG_TITLE) {
                                    entryIndex = insertEntry(is_bookmarks ? (byte) 2 : (byte) 8, page_id, parentIndex, ReusableByteStream.decodeUtf8(buffer.getBuffer(), buffer.size()).toString(), null, (byte) 1, -1);
                                    if (feed_orders != null) {
                                        // feed_orders holds pairs of page id and order. The first
                                        // matching pair is used and its id set to 0, so a repeated
                                        // page id takes the next pair.
                                        for (int i = 0; i < feed_orders.length; i += 2) {
                                            if (feed_orders[i] == page_id) {
                                                feed_orders[i] = 0;
                                                feeds[entryIndex].order = feed_orders[i + 1];
                                                break;
                                            }
                                        }
                                    }
                                } else if (tagName == XmlPullParser.TAG_LINK && op == 4 && entryIndex != -1) {
                                    // Built with the platform default charset, unlike titles,
                                    // which are decoded as UTF-8.
                                    pendingItems[entryIndex].description = new String(buffer.getBuffer(), 0, buffer.size());
                                }
                            }
                        }
                    } else {
                        buffer.reset();
                        parser.readTextInto(buffer);
                        if (is_bookmarks && parentIndex != -1) {
                            bookmarks[parentIndex].title = ReusableByteStream.decodeUtf8(buffer.getBuffer(), buffer.size()).toString();
                        }
                    }
                }
            }
        } catch (Exception ex) {
            // Any failure, such as a non-numeric id, ends parsing at this level only; the caller's
            // loop carries on.
            App.logError("Error parsing categories", ex);
        }
    }
}
