/*
 * Tests drive Bookmark's static lists directly: start() and seed() build a fixture of folders
 * (World, Africa, Technology) and feeds (Europe, Asia, North Africa, Gadgets). The tests then call
 * insertEntry, removeEntry, findChildRange, rebuildVisible and the save and load methods, and
 * check the results as comma-joined titles.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import org.junit.Test;

/** The rules of the folder and feed lists. */
public class BookmarkTest extends MidletHarness {

    /**
     * Joins the first count titles with commas and adds "!" after any entry whose index field
     * differs from its slot, so a missed renumbering shows in the string (a stale index at slot 2
     * gives "Oceania!"); entries of visibleItems are never marked.
     */
    static String titles(Bookmark[] list, int count) {
        StringBuffer s = new StringBuffer();
        for (int i = 0; i < count; i++) {
            s.append(i > 0 ? "," : "").append(list[i].title).append(list[i].index == i || list == Bookmark.visibleItems ? "" : "!");
        }
        return s.toString();
    }

    @Test
    public void insertAndRemoveKeepEveryIndexAtItsSlot() throws Exception {
        start();
        seed();
        // Inserting at slot 2 pushes North Africa and Gadgets one slot down, and the expected
        // string has no "!", so their indexes moved with them.
        Bookmark.insertEntry((byte) 2, 103, 0, "Oceania", null, (byte) 1, 2);
        assertEquals("Europe,Asia,Oceania,North Africa,Gadgets", titles(Bookmark.feeds, Bookmark.feeds.length));
        Bookmark.removeEntry((byte) 2, 0, false);
        // After slot 0 went, the list is Asia, Oceania, North Africa, Gadgets, so slot 3 here is
        // Gadgets.
        Bookmark.removeEntry((byte) 2, 3, false);
        assertEquals("Asia,Oceania,North Africa", titles(Bookmark.feeds, Bookmark.feeds.length));
        // Only feeds were removed, so the top-level folder slots stay 0 (World) and 2
        // (Technology).
        assertArrayEquals("top folders", new int[] {0, 2}, Bookmark.rootIndexes);
        // Kind 8 puts the entry in pendingItems, not feeds; removing its only entry leaves
        // pendingItems null rather than an empty array, and the feed count stays 3.
        Bookmark.insertEntry((byte) 8, 5, -1, "Sports", "link", (byte) 1, -1);
        Bookmark.removeEntry((byte) 8, 0, true);
        assertNull(Bookmark.pendingItems);
        assertEquals(3, Bookmark.feeds.length);
    }

    @Test
    public void childRangesFindAFoldersFeedsWithOrWithoutItsSubfolders() throws Exception {
        start();
        seed();
        // Ranges are inclusive feed slots: -1 takes World's own feeds and its subfolder's (Europe,
        // Asia, North Africa), 0 only its own, and a subfolder id narrows to that folder; folder 3
        // has none, so {-1, -1}.
        assertArrayEquals("World and Africa", new int[] {0, 2}, Bookmark.findChildRange(1, -1));
        assertArrayEquals("World alone", new int[] {0, 1}, Bookmark.findChildRange(1, 0));
        assertArrayEquals("Africa", new int[] {2, 2}, Bookmark.findChildRange(1, 11));
        assertArrayEquals("Technology to the end", new int[] {3, 3}, Bookmark.findChildRange(2, 0));
        assertArrayEquals(new int[] {-1, -1}, Bookmark.findChildRange(3, 0));
    }

    @Test
    public void viewsSortByTitleAndHideFilteredFeeds() throws Exception {
        start();
        seed();
        // The lower-case "gaming" lands between Gadgets and North Africa in the flat view, so the
        // sort ignores case.
        Bookmark.insertEntry((byte) 2, 202, 2, "gaming", null, (byte) 2, -1);
        Bookmark.setSearchResults("x");
        Bookmark.rebuildVisible(2, false, false);
        assertEquals("Asia,Europe,Gadgets,gaming,North Africa", titles(Bookmark.visibleItems, Bookmark.visibleCount));
        // Here the two pseudo rows come first, then each top folder with its feeds sorted under
        // it, with North Africa listed under World; "gaming" does not appear.
        Bookmark.rebuildVisible(1, true, true);
        assertEquals("Search results for <b>'x',Marked for later,World,Asia,Europe,North Africa,Technology,Gadgets",
                titles(Bookmark.visibleItems, Bookmark.visibleCount));
        Bookmark.rebuildVisible(3, true, true);
        assertEquals(0, Bookmark.visibleCount);
    }

    @Test
    public void savedListsLoadBackFieldForField() throws Exception {
        start();
        seed();
        Bookmark.feeds[1].url = "http://x";
        Bookmark.feeds[1].order = 77;
        Bookmark.selection = 3;
        Bookmark.saveRecords((byte) 1);
        Bookmark.saveRecords((byte) 2);
        // Removing a folder after saving means the checks below can pass only from what
        // loadRecords reads back; selection is cleared for the same reason.
        Bookmark.removeEntry((byte) 1, 0, true);
        Bookmark.selection = -1;
        Bookmark.loadRecords((byte) 1);
        Bookmark.loadRecords((byte) 2);
        assertEquals("World,Africa,Technology", titles(Bookmark.bookmarks, 3));
        assertEquals("Europe,Asia,North Africa,Gadgets", titles(Bookmark.feeds, 4));
        assertArrayEquals(new int[] {0, 2}, Bookmark.rootIndexes);
        assertEquals(0, Bookmark.bookmarks[1].parentIndex);
        assertEquals("http://x", Bookmark.feeds[1].url);
        assertEquals(77, Bookmark.feeds[1].order);
        // A url never set loads back as null, not as an empty string.
        assertNull(Bookmark.feeds[0].url);
        assertEquals(3, Bookmark.selection);
    }
}
