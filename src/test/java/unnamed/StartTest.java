/*
 * Checks the feed list that the MIDlet builds from stored bookmarks in views 0, 1 and 2, key and
 * pointer navigation, and restoring the selected row. After seed() fills the stores, each test
 * calls exit and then start, so the list is built again from storage in the same emulator.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 1, 3 and 14: start, browse the feeds in views 0 to 2, exit and start again. */
public class StartTest extends MidletHarness {

    @Test
    public void startShowsStoredFeedsInEachViewWithCounts() throws Exception {
        start();
        assertEquals("an empty first start shows an empty list", 0, list().itemCount);
        seed();
        exit();
        start();
        // View 0 shows folders as bold headings in tree order, each feed with its unread count
        // from seed(): Europe 2 and Asia 1.
        assertArrayEquals(new String[] {"<b>World</b>", "\u2022 Europe (2)", "\u2022 Asia (1)", "<b>Africa</b>",
                "\u2022 North Africa (0)", "<b>Technology</b>", "\u2022 Gadgets (0)"}, rows());
        // viewMode is set directly and takes effect at the next start.
        App.viewMode = 1;
        exit();
        start();
        // View 1 keeps only root folders as headings and sorts each folder's feeds by name, with
        // their folder path in italics.
        assertArrayEquals(new String[] {"<b>World</b>", "\u2022 Asia (1) | <i>World</i>", "\u2022 Europe (2) | <i>World</i>",
                "\u2022 North Africa (0) | <i>World, Africa</i>", "<b>Technology</b>", "\u2022 Gadgets (0) | <i>Technology</i>"}, rows());
        App.viewMode = 2;
        exit();
        start();
        // View 2 drops the headings and sorts all feeds by name.
        assertArrayEquals(new String[] {"\u2022 Asia (1) | <i>World</i>", "\u2022 Europe (2) | <i>World</i>",
                "\u2022 Gadgets (0) | <i>Technology</i>", "\u2022 North Africa (0) | <i>World, Africa</i>"}, rows());
    }

    @Test
    public void keysMoveOpenAndGoBack() throws Exception {
        start();
        seed();
        exit();
        start();
        assertTrue(selectedRow().indexOf("Europe") != -1);
        key(Canvas.DOWN);
        assertTrue("down skips nothing but headings", selectedRow().indexOf("Asia") != -1);
        key(Canvas.DOWN);
        assertTrue("the heading Africa is skipped", selectedRow().indexOf("North Africa") != -1);
        // KEY_NUM7 goes to the last row and KEY_NUM1 to the first; in a list this short, 9 and 3
        // reach the same rows.
        keyNum(Canvas.KEY_NUM7);
        assertTrue(selectedRow().indexOf("Gadgets") != -1);
        keyNum(Canvas.KEY_NUM1);
        assertTrue(selectedRow().indexOf("Europe") != -1);
        keyNum(Canvas.KEY_NUM9);
        assertTrue(selectedRow().indexOf("Gadgets") != -1);
        keyNum(Canvas.KEY_NUM3);
        assertTrue(selectedRow().indexOf("Europe") != -1);
        int height = list().viewHeight;
        // Star toggles full screen; the list then ends 8 pixels above the bottom of the screen.
        keyNum(Canvas.KEY_STAR);
        assertTrue("full screen gives the list more room", list().viewHeight > height);
        assertEquals(LayoutCanvas.screenHeight, list().top + list().viewHeight + 8);
        keyNum(Canvas.KEY_STAR);
        assertEquals(height, list().viewHeight);
        open("Asia");
        assertEquals("[Feeds, Asia]", breadcrumb());
        assertEquals(2, list().itemCount);
        key(Canvas.LEFT);
        assertEquals("[Feeds]", breadcrumb());
        assertTrue("back reselects the feed it came from", selectedRow().indexOf("Asia") != -1);
        // paint lays out the list, which sets scrollY.
        paint();
        assertEquals("a list that fits shows its first row", 0, list().scrollY);
        LayoutCanvas canvas = controller.canvas;
        // A press near the bottom right hits the status bar's right half and opens the selected
        // feed, Asia.
        canvas.pointerPressed(canvas.getWidth() - 20, canvas.getHeight() - 3);
        assertEquals("the right half of the status bar opens", "[Feeds, Asia]", breadcrumb());
        canvas.pointerPressed(3, 3);
        assertEquals("the breadcrumb's first line goes back to it", "[Feeds]", breadcrumb());
    }

    @Test
    public void restartAfterExitComesBackAtTheSavedRow() throws Exception {
        start();
        seed();
        exit();
        start();
        select("Gadgets");
        exit();
        start();
        assertTrue(selectedRow().indexOf("Gadgets") != -1);
        // Gadgets is row 6 of view 0, so its index comes back exactly after the restart.
        assertEquals(6, list().selectedIndex);
    }
}
