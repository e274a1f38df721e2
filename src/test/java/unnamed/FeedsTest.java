/*
 * Drives the app through the harness helpers (update, open, select, command, choose, key) on the
 * seeded feeds, then checks the status-bar label, the record count of App.dataStore and the list
 * rows. The tests cover deleting read news, stopping a purge part way, and adding and removing
 * feeds.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 10 and 11: delete read news, add and remove feeds. */
public class FeedsTest extends MidletHarness {

    /**
     * Reads the label of the harness field "bar", where jobs report counts such as "Deleted 1
     * items".
     */
    static String status() throws Exception {
        return ((FormItem) field("bar")).label;
    }

    /**
     * The seeded store starts at 10 records, so each news item deleted lowers this by one.
     */
    static int records() throws Exception {
        App.openStore();
        return App.dataStore.getNumRecords();
    }

    /** Europe: Alpine unread, New bridge read, Rail strike read and marked for later. */
    static void readSomeOfEurope() throws Exception {
        update();
        open("Europe");
        open("New bridge");
        key(Canvas.LEFT);
        select("Rail strike");
        command("Mark read/unread");
        command("Mark for later");
        key(Canvas.LEFT);
    }

    @Test
    public void deleteReadKeepsTheUnreadAndMarkedNewsOfTheFeed() throws Exception {
        readSomeOfEurope();
        select("Europe");
        command("Delete read");
        // Only New bridge goes: Alpine is unread and Rail strike, though read, is marked for
        // later; 10 records drop to 9.
        assertEquals("Deleted 1 items", status());
        assertEquals(9, records());
        assertFalse("the picture went with its item", RecordIndex.exists(1002));
        open("Europe");
        assertArrayEquals(new String[] {"\u2022 <b>Alpine passes closed by snow</b>",
                "\u2022 <co f=\"c00000\">*</co> Rail strike ends in France"}, rows());
    }

    @Test
    public void deleteReadOnAPseudoFeedDeletesTheReadNewsOfAllFeeds() throws Exception {
        readSomeOfEurope();
        select("Gadgets");
        command("Mark read/unread");
        // KEY_NUM1 moves to the "Marked for later" pseudo row; deleting there counts New bridge
        // plus both Gadgets news just marked read, 3 in all, so 10 become 7.
        keyNum(Canvas.KEY_NUM1);
        assertTrue(selectedRow().indexOf("Marked for later") != -1);
        command("Delete read");
        assertEquals("Deleted 3 items", status());
        assertEquals(7, records());
    }

    @Test
    public void stopDuringThePurgeLeavesTheRestForTheNextTime() throws Exception {
        readSomeOfEurope();
        select("Europe");
        // Delete read and Stop are both sent while App.storeLock is held; the loop waits up to 100
        // times 20 ms for controller.running, so Stop arrives while the job runs.
        synchronized (App.storeLock) {
            send("Delete read");
            for (int i = 0; i < 100 && !controller.running; i++) {
                Thread.sleep(20);
            }
            Thread.sleep(200);
            send("Stop");
        }
        waitIdle();
        // The record is still there, yet only 2 Europe rows show, and a second Delete read then
        // removes it.
        assertEquals(10, records());
        open("Europe");
        assertEquals("a deleted item is no longer listed", 2, list().itemCount);
        key(Canvas.LEFT);
        command("Delete read");
        assertEquals(9, records());
    }

    @Test
    public void addFeedPutsTheCatalogFeedAfterItsFolderSiblings() throws Exception {
        update();
        select("Gadgets");
        command("Add feed");
        choose("Sports");
        select("Europe");
        command("Add feed");
        choose("Weather");
        command("Add feed");
        choose("Europe");
        // Europe is already a feed, so adding it again brings up an Alert.
        assertTrue("a feed that is there is not added twice", current() instanceof Alert);
        command("Update");
        // Each catalog feed follows the existing feeds of the chosen feed's folder: Weather after
        // Asia under World, Sports after Science under Technology.
        assertArrayEquals(new String[] {"<b>World</b>", "\u2022 Europe (3)", "\u2022 Asia (2)", "\u2022 Weather (1)",
                "<b>Africa</b>", "\u2022 North Africa (1)", "<b>Technology</b>", "\u2022 Gadgets (2)",
                "\u2022 Science (2)", "\u2022 Sports (1)"}, rows());
    }

    @Test
    public void removeFeedTakesTheFeedAndItsNewsAway() throws Exception {
        update();
        select("Asia");
        command("Remove feed");
        choose("Remove");
        // Asia held 2 news, so 10 records become 8; Science's 2 take it to 6.
        assertEquals(8, records());
        select("Science");
        command("Remove feed");
        choose("Remove");
        assertEquals(6, records());
        assertArrayEquals(new String[] {"<b>World</b>", "\u2022 Europe (3)", "<b>Africa</b>", "\u2022 North Africa (1)",
                "<b>Technology</b>", "\u2022 Gadgets (2)"}, rows());
    }

    @Test
    public void deleteReadInViewThreeDeletesTheReadNewsOfAllFeeds() throws Exception {
        readSomeOfEurope();
        // View 3 lists all news, so Delete read here purges New bridge, a repeat finds nothing,
        // and 9 rows stay.
        SettingsTest.settings(0, 0, 0, 3, false, false);
        command("Delete read");
        assertEquals("Deleted 1 items", status());
        assertEquals(9, records());
        command("Delete read");
        assertEquals("Deleted 0 items", status());
        assertEquals(9, list().itemCount);
    }
}
