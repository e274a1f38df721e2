package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

/** Markup parsing, wrapping and highlighting of FormItem. */
public class FormItemTest extends MidletHarness {

    static FormItem item(String markup, int listKind, String highlight) {
        FormItem item = FormItem.obtain();
        item.flags = (byte) (listKind > 0 ? 1 : 0);
        item.init((byte) 1, new StringBuffer(markup), 0, 0, listKind, highlight);
        return item;
    }

    /** Each run that holds text: [text style size colour line-top]. */
    static String runs(FormItem item) {
        StringBuffer s = new StringBuffer();
        for (ImageHolder r = item.firstRun; r != null; r = r.next) {
            if (r.end > r.start) {
                s.append('[').append(item.text.toString().substring(r.start, r.end)).append(' ')
                        .append(r.font.getStyle()).append(' ').append(r.font.getSize()).append(' ')
                        .append(Integer.toHexString(r.foreground)).append(' ').append(r.lineY).append(']');
            }
        }
        return s.toString();
    }

    @Test
    public void markupSetsStylesSizesColoursLinesAndEntities() throws Exception {
        start();
        FormItem item = item("a <b>b</b><i>i</i><u>u</u><l>l</l><co f=\"ff0000\">r</co> &amp;&lt;&gt;<br>z", 0, null);
        assertEquals("[a  0 8 ffffffff 0][b 1 8 ffffffff 0][i 2 8 ffffffff 0][u 4 8 ffffffff 0][l 0 16 ffffffff 0]"
                + "[r 0 8 ff0000 0][ \u0001\u0002\u0003 0 8 ffffffff 0][z 0 8 ffffffff 17]", runs(item));
        assertTrue("entities are flagged for painting", (item.flags & 2) != 0);
        assertEquals("a closing tag keeps the styles and size still open", "[b 1 8 ffffffff 0][i 3 8 ffffffff 0][b 1 8 ffffffff 0]"
                + "[l 0 16 ffffffff 0][u 4 16 ffffffff 0][l 0 16 ffffffff 0]", runs(item("<b>b<i>i</i>b</b><l>l<u>u</u>l</l>", 0, null)));
        assertEquals("[salt &amp 0 8 ffffffff 0]", runs(item("salt &amp", 0, null)));
    }

    @Test
    public void longTextWrapsAtSpacesWithinTheScreen() throws Exception {
        start();
        FormItem item = item("The phone folds twice and still fits a pocket. The phone folds twice and still fits.", 0, null);
        assertEquals("[The phone folds twice and still fits  0 8 ffffffff 0][a pocket. The phone folds twice  0 8 ffffffff 12]"
                + "[and still fits. 0 8 ffffffff 24]", runs(item));
        assertEquals(3 * 12 + 4, item.height);
        assertTrue(item.width <= LayoutCanvas.screenWidth);
    }

    @Test
    public void highlightMarksTheWordOutsideTagsAndBesideEntities() throws Exception {
        start();
        String mark = "<color f=\"000000\" b=\"ffff00\">";
        assertEquals("<b>" + mark + "Rice</color></b> \u0001" + mark + "rice</color> <rice>",
                item("<b>Rice</b> &amp;rice <rice>", 0, "rice").text.toString());
    }

    @Test
    public void listItemsGetThePrefixOfTheListStyle() throws Exception {
        start();
        App.listStyle = 2;
        assertEquals("- x", item("x", 1, null).text.toString());
        assertEquals("> x", item("x", 2, null).text.toString());
        App.listStyle = 1;
        assertEquals("\u00B7 x", item("x", 1, null).text.toString());
    }
}
