/*
 * Changes options through the Settings form and checks what they do to the list, the theme
 * colours, view 3 (all news by date) and Reset, and that the choices survive a restart. settings()
 * selects indexes in the first four choice groups, sets the two checkboxes of the fifth and
 * presses OK. The last test paints the status bar under each theme and reads one pixel of its
 * arrow.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Form;

import org.junit.Test;

/** Jobs 12 and 13: settings and reset. */
public class SettingsTest extends MidletHarness {

    /** Opens Settings, picks theme, text size, list style and view, ticks the options and saves. */
    static void settings(int theme, int size, int style, int view, boolean pageScroll, boolean oldestFirst) throws Exception {
        command("Settings");
        Form form = (Form) current();
        // The form's choice groups come in this order: theme, text size, list style, view; the
        // fifth group holds page scroll and oldest first.
        int[] choices = {theme, size, style, view};
        for (int i = 0; i < choices.length; i++) {
            ((ChoiceGroup) form.get(i)).setSelectedIndex(choices[i], true);
        }
        ((ChoiceGroup) form.get(4)).setSelectedFlags(new boolean[] {pageScroll, oldestFirst});
        // okCmd is fetched by reflection, and commandAction gets the form as the source, as a real
        // key press would give.
        controller.commandAction((Command) field("okCmd"), form);
        waitIdle();
    }

    @Test
    public void settingsChangeTheScreenAndSurviveARestart() throws Exception {
        update();
        settings(1, 2, 2, 2, true, false);
        // Style 2 prefixes rows with "- ", and view 2 sorts the feeds by name with their folder in
        // italics; theme 1 paints a black background.
        assertEquals("- Asia (2) | <i>World</i>", row(0));
        assertEquals(0x000000, ItemList.backgroundColor);
        exit();
        start();
        assertEquals(1, App.theme);
        assertEquals(2, App.textSize);
        assertTrue(App.pageScroll);
        // Text size 2 maps to Font.SIZE_LARGE after the restart.
        assertEquals(App.bodyFont.getSize(), javax.microedition.lcdui.Font.SIZE_LARGE);
        assertEquals(0x000000, ItemList.backgroundColor);
        assertEquals("- Asia (2) | <i>World</i>", row(0));
    }

    /**
     * Expected view-3 order: every item newest first, regardless of feed.
     */
    static final String[] BY_DATE = {"Rice genome", "Alpine passes", "Smaller batteries", "Tea prices", "Comet seen",
            "New bridge", "A phone", "Monsoon", "Solar farm", "Rail strike"};

    @Test
    public void viewThreeListsAllNewsByDateAndKeepsTheirState() throws Exception {
        update();
        open("Asia");
        open("Tea prices");
        command("Mark for later");
        settings(0, 0, 0, 3, false, false);
        // View 3 switches the index to node type 1.
        assertEquals(1, controller.index.nodeType);
        String[] rows = rows();
        for (int i = 0; i < BY_DATE.length; i++) {
            assertTrue(rows[i], rows[i].indexOf(BY_DATE[i]) != -1);
        }
        // In row 3 the marked Tea prices keeps its asterisk and read state, and its feed name
        // follows in italics.
        assertEquals("\u2022 <co f=\"c00000\">*</co> Tea prices rise | <i>Asia</i>", rows[3]);
        settings(0, 0, 0, 3, false, true);
        // With oldest first ticked, Rail strike, last in BY_DATE, moves to the top.
        assertTrue(row(0), row(0).indexOf("Rail strike") != -1);
        settings(0, 0, 0, 0, false, false);
        assertEquals(0, controller.index.nodeType);
        // Back in view 0, Asia counts 1 unread because Tea prices was opened before.
        assertArrayEquals(new String[] {"\u2022 Marked for later (1)", "<b>World</b>", "\u2022 Europe (3)", "\u2022 Asia (1)"},
                new String[] {row(0), row(1), row(2), row(3)});
    }

    @Test
    public void resetClearsNewsAndFeedsAndOptionallyTheSettings() throws Exception {
        update();
        settings(2, 0, 0, 3, false, false);
        command("Reset");
        // Clearing news and feeds leaves no rows and no data records, but keeps theme 2 and view
        // 3, so the next Update lists 10 items.
        choose("Clear news and feeds");
        assertEquals(0, list().itemCount);
        assertEquals(0, App.dataStore == null ? 0 : App.dataStore.getNumRecords());
        assertEquals(2, App.theme);
        command("Update");
        assertEquals("all news by date", 10, list().itemCount);
        command("Reset");
        // Clear everything also resets theme to 0, and this persists across exit and start; the
        // next Update uses view 0, with Europe under the World heading.
        choose("Clear everything");
        assertEquals(0, list().itemCount);
        assertEquals(0, App.theme);
        exit();
        start();
        assertEquals(0, App.theme);
        assertEquals(0, list().itemCount);
        command("Update");
        assertEquals("\u2022 Europe (3)", row(1));
    }

    @Test
    public void everyThemePaintsTheShadedArrow() throws Exception {
        start();
        FormItem bar = (FormItem) field("bar");
        bar.showLeftArrow = true;
        ItemList status = bar.form;
        // Pixel inside the arrow: for a 240-pixel bar x is (240 - 40) / 2 + 1 = 101, and y is 5
        // pixels above the bar's bottom edge.
        int x = ((bar.width - 16 - 24) >> 1) + 1;
        int y = status.top + bar.height - 7 + 2;
        // Each theme is set directly in App.theme, and applyTheme reloads the colours from it.
        for (App.theme = 0; App.theme <= 4; App.theme++) {
            LayoutCanvas.applyTheme();
            int c = FormItem.arrowColor;
            int shade = FormItem.arrowShade;
            // Expected colour: arrowShade added to each RGB channel of arrowColor, with no
            // capping. For example, 0x102030 with a shade of 0x10 gives 0x203040.
            int expected = ((c >> 16 & 255) + shade) << 16 | ((c >> 8 & 255) + shade) << 8 | (c & 255) + shade;
            assertEquals("theme " + App.theme, expected, paint()[y * controller.canvas.getWidth() + x] & 0xFFFFFF);
        }
    }
}
