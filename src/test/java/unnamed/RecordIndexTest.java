/*
 * Tests RecordIndex rules directly on the controller's index after start(): sort order, unread
 * counts per feed, flag toggles, bulk operations, notes and eviction. insertItems puts in five
 * entries whose feeds and dates make the expected orders easy to trace. itemIds reads the id at
 * recordOffset of each fixed-size entry, so the array shows the stored order. In insertEntry the
 * third argument sets unread, the fifth is the date and the sixth the id; eviction passes a
 * data-store record id as the seventh.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** The rules of the news index that the jobs rest on. */
public class RecordIndexTest extends MidletHarness {

    /**
     * Held static and reassigned, because a rebuild through applyOps leaves a new index in
     * controller.index.
     */
    static RecordIndex index;

    /** Items 1-5 of feeds 7 and 9 with dates; 2 and 4 are read. */
    static void insertItems() throws Exception {
        start();
        index = controller.index;
        index.insertEntry(false, 9, true, false, 300, 5, 0);
        index.insertEntry(false, 7, true, false, 100, 1, 0);
        index.insertEntry(false, 7, false, false, 300, 2, 0);
        index.insertEntry(false, 9, false, false, 100, 4, 0);
        index.insertEntry(false, 7, true, false, 200, 3, 0);
    }

    static int[] itemIds() {
        // The number of entries is the data length divided by the fixed entry size.
        int[] ids = new int[index.dataSize / index.entrySize];
        for (int i = 0; i < ids.length; i++) {
            ids[i] = index.readInt(i * index.entrySize + index.recordOffset);
        }
        return ids;
    }

    @Test
    public void entriesSortByFeedThenNewestFirstAndCountTheUnread() throws Exception {
        insertItems();
        // Feed 7 comes first, newest first: 300 (id 2), 200 (id 3), 100 (id 1). Then feed 9: 300
        // (id 5), 100 (id 4).
        assertArrayEquals(new int[] {2, 3, 1, 5, 4}, itemIds());
        assertEquals(2, index.countItems(7));
        assertEquals(1, index.countItems(9));
        assertEquals(0, index.countItems(8));
        // itemCount totals the unread entries over all feeds: items 1, 3 and 5.
        assertEquals(3, index.itemCount);
        // With the largest date, the returned offsets divided by 19 give 3 and 5, which bracket
        // feed 9's two entries at positions 3 and 4.
        int start = index.insertSimpleEntry(false, 9, false, false, Integer.MAX_VALUE);
        int end = index.insertSimpleEntry(false, 10, false, false, Integer.MAX_VALUE);
        assertArrayEquals("the range probes of feed 9", new int[] {3, 5}, new int[] {start / 19, end / 19});
    }

    @Test
    public void oldestFirstAndByDateIndexesKeepTheirOrderAfterASaveAndLoad() throws Exception {
        insertItems();
        App.indexView = 3;
        App.oldestFirst = true;
        App.rebuildMode = 1;
        // Op 0x80 with rebuildMode 1 rebuilds the index under view 3 with oldest first;
        // rebuildMode is reset afterwards so later calls do not rebuild.
        index.applyOps(controller, (short) 0x80, 0, 0, 0);
        App.rebuildMode = 0;
        index = controller.index;
        // Ordering is by date alone, oldest first: 100 (ids 1 and 4), 200 (id 3), 300 (ids 2 and
        // 5). Equal dates keep feed 7 ahead of feed 9.
        assertArrayEquals(new int[] {1, 4, 3, 2, 5}, itemIds());
        // A fresh index loaded from the stores gives the same order and unread total, so both
        // survive the save.
        index = new RecordIndex((byte) 1, (byte) 1);
        assertTrue(index.load(-1, false));
        assertArrayEquals(new int[] {1, 4, 3, 2, 5}, itemIds());
        assertEquals(3, index.itemCount);
    }

    @Test
    public void toggleFlagKeepsTheOrderAndTheCounts() throws Exception {
        insertItems();
        // Offset of the third entry, id 1, which is unread in feed 7.
        int offset = 2 * index.entrySize;
        index.toggleFlag(offset, index.unreadOffset);
        assertArrayEquals(new int[] {2, 3, 1, 5, 4}, itemIds());
        assertFalse(index.isFlagSet(offset + index.unreadOffset));
        // Clearing its unread flag moves no entry, but feed 7 drops from 2 to 1 and the total from
        // 3 to 2.
        assertEquals(1, index.countItems(7));
        assertEquals(2, index.itemCount);
    }

    @Test
    public void applyOpsChangesOnlyTheRangeAndOnlyTheEntriesThatNeedIt() throws Exception {
        insertItems();
        // The range is start-inclusive and end-exclusive: op 1 over 0 to 3 marks feed 7's three
        // entries read and leaves id 5 at position 3 unread.
        index.applyOps(controller, (short) 1, 0, 3, 0);
        assertEquals(0, index.countItems(7));
        assertEquals(1, index.countItems(9));
        // Op 2 over all five marks every entry unread: 3 for feed 7 and 2 for feed 9.
        index.applyOps(controller, (short) 2, 0, 5, 0);
        assertEquals(3, index.countItems(7));
        assertEquals(2, index.countItems(9));
        // Op 4 over 1 to 2 sets the marked flag on entry 1 only; op 8 over the same range clears
        // it again.
        index.applyOps(controller, (short) 4, 1, 2, -1);
        assertTrue(index.isFlagSet(index.entrySize + index.markedOffset));
        assertFalse(index.isFlagSet(index.markedOffset));
        index.applyOps(controller, (short) 8, 1, 2, -1);
        assertFalse(index.isFlagSet(index.entrySize + index.markedOffset));
    }

    @Test
    public void notesAreStoredFoundAndRemovedWithTheirStores() throws Exception {
        insertItems();
        // Storing a note for entry 0 (id 2) also sets that entry's marked flag.
        index.commitRecord(true, 0, -1, (byte) 1, null, (byte) 0, "first");
        assertTrue("a note marks its item", index.isFlagSet(index.markedOffset));
        // The cursor starts at -1 and each loadEntry advances it through metaIndex. The note text
        // is at [2], the meta entry holds the item id 2 at offset 4, and a second call finds no
        // more notes.
        int[] cursor = {-1};
        String[] note = index.loadEntry(cursor, true);
        assertEquals("first", note[2]);
        assertEquals(2, index.metaIndex.readInt(cursor[0] + 4));
        assertNull(index.loadEntry(cursor, true));
        String store = "L" + index.metaIndex.readInt(cursor[0]);
        // Removing the note empties metaIndex, clears the marked flag and deletes the store named
        // L plus the number read at the cursor.
        index.commitRecord(false, 0, -1, (byte) 1, null, (byte) 0, null);
        assertEquals(0, index.metaIndex.dataSize);
        assertFalse(index.isFlagSet(index.markedOffset));
        assertFalse(java.util.Arrays.asList(javax.microedition.rms.RecordStore.listRecordStores()).contains(store));
        RecordIndex meta = new RecordIndex((byte) 3, (byte) 0);
        meta.insertEntry(false, 7, false, false, 0, 0, 0);
        // In a meta index an equal entry is found rather than added, and the second insert reports
        // -1.
        assertEquals("an equal meta entry is found, not added", -1, meta.insertEntry(false, 7, false, false, 0, 0, 0));
    }

    @Test
    public void evictOldestDeletesTheOldestItemWithItsRecordAndPicture() throws Exception {
        start();
        index = controller.index;
        App.openStore();
        byte[] record = {0, 1, 0, 0, 0, 0, 0};
        index.insertEntry(false, 9, true, false, 0, 1, App.dataStore.addRecord(record, 0, 7));
        index.insertEntry(false, 7, true, false, 500, 2, App.dataStore.addRecord(record, 0, 7));
        index.insertEntry(false, 8, true, false, 400, 3, App.dataStore.addRecord(record, 0, 7));
        // Writes a picture file for item 3 so that eviction can be seen removing it.
        RecordIndex.writeFileBytes(3, record, 7);
        // The oldest dated item is id 3 at 400; it is not older than 400, so nothing is evicted.
        assertFalse("only older than now", index.evictOldest(App.dataStore, 400));
        // With 1000, item 3 goes: its record is deleted, leaving 2, its picture file is gone, and
        // feed 8 counts 0.
        assertTrue(index.evictOldest(App.dataStore, 1000));
        assertArrayEquals("a date of 0 is never the oldest", new int[] {2, 1}, itemIds());
        assertEquals(2, App.dataStore.getNumRecords());
        assertFalse(RecordIndex.exists(3));
        assertEquals(0, index.countItems(8));
    }
}
