/*
 * Checks how ItemList handles rows. It reads the private slots array by reflection and uses the
 * harness paint, key and pointer events. The tests cover rows loaded only when shown, eviction
 * once ItemList.maxItems is small, the offsets of row tops, keeping the selected row in place
 * after a command, scrollbar drags and held-key repeats.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import java.lang.reflect.Field;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Lazy slots, eviction, the scrollbar and key repeats of the news list (job 4). */
public class ItemListTest extends MidletHarness {

    /**
     * slots is private, so it is read by reflection from the current list; a null entry is a row
     * that is not loaded.
     */
    static Object[] slots() throws Exception {
        Field slots = ItemList.class.getDeclaredField("slots");
        slots.setAccessible(true);
        return (Object[]) slots.get(list());
    }

    /** All ten news of the stand-in by date (view 3). */
    static void allNews() throws Exception {
        update();
        SettingsTest.settings(0, 0, 0, 3, false, false);
        assertEquals(10, list().itemCount);
    }

    @Test
    public void slotsLoadWhenShownAndFarOnesAreEvicted() throws Exception {
        allNews();
        paint();
        ItemList l = list();
        assertNotNull(slots()[0]);
        assertNull("not shown, not loaded", slots()[9]);
        // offsets holds row tops, so each difference is a row height; an unloaded row counts 10
        // until it is loaded.
        assertTrue("a loaded row has its height", l.offsets[1] - l.offsets[0] > 10);
        assertEquals("an unloaded row keeps the placeholder height", 10, l.offsets[10] - l.offsets[9]);
        // With room for only 4 loaded rows, jumping to the last row with KEY_NUM7 and painting
        // loads row 9 and drops row 0.
        ItemList.maxItems = 4;
        keyNum(Canvas.KEY_NUM7);
        paint();
        assertEquals(9, l.selectedIndex);
        assertNotNull(slots()[9]);
        assertNull("the far rows were evicted", slots()[0]);
        assertTrue("the selection is on screen", l.offsets[9] >= l.scrollY && l.offsets[10] <= l.scrollY + l.viewHeight);
    }

    @Test
    public void aCommandKeepsTheSelectedRowWhereItStood() throws Exception {
        allNews();
        for (int i = 0; i < 6; i++) {
            key(Canvas.DOWN);
        }
        paint();
        ItemList l = list();
        // The selected row's distance from the scroll top, which must be unchanged after the
        // command re-lays the rows.
        int distance = l.offsets[l.selectedIndex] - l.scrollY;
        command("Mark read/unread");
        paint();
        assertEquals(distance, l.offsets[l.selectedIndex] - l.scrollY);
    }

    @Test
    public void draggingTheScrollbarSelectsTheRowUnderTheFinger() throws Exception {
        allNews();
        ItemList l = list();
        LayoutCanvas canvas = controller.canvas;
        // width - 3 falls in the scrollbar at the right edge; dragging to 7/10 of the view height
        // over 10 rows selects row 7, the Monsoon news.
        canvas.pointerPressed(l.width - 3, l.top + 12);
        canvas.pointerDragged(l.width - 3, l.top + l.viewHeight * 7 / 10 + 1);
        canvas.pointerReleased(l.width - 3, l.top + l.viewHeight * 7 / 10 + 1);
        waitIdle();
        assertEquals(7, l.selectedIndex);
        assertTrue(selectedRow().indexOf("Monsoon") != -1);
    }

    @Test
    public void draggingAnArticlesThumbToTheEndStopsAtItsLastLine() throws Exception {
        update();
        SettingsTest.settings(0, 2, 0, 0, false, false);
        open("Gadgets");
        open("A phone");
        ItemList l = list();
        assertTrue("the article is taller than the screen", l.contentHeight > l.viewHeight);
        LayoutCanvas canvas = controller.canvas;
        canvas.pointerPressed(l.width - 3, l.top + 12);
        // Dragging to the bottom of the view must stop at the last scroll position, contentHeight
        // - viewHeight, not past it.
        canvas.pointerDragged(l.width - 3, l.top + l.viewHeight - 1);
        canvas.pointerReleased(l.width - 3, l.top + l.viewHeight - 1);
        waitIdle();
        assertEquals(l.contentHeight - l.viewHeight, l.scrollY);
    }

    @Test
    public void aHeldKeyRepeatsUntilItIsReleased() throws Exception {
        allNews();
        LayoutCanvas canvas = controller.canvas;
        // Only keyRepeated is sent, never keyPressed; moving at least 3 rows in 450 ms means the
        // repeat kept going until keyReleased.
        canvas.keyRepeated(canvas.getKeyCode(Canvas.DOWN));
        Thread.sleep(450);
        canvas.keyReleased(canvas.getKeyCode(Canvas.DOWN));
        waitIdle();
        assertTrue("moved " + list().selectedIndex, list().selectedIndex >= 3);
    }
}
