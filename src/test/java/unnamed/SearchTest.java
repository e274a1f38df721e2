/*
 * Searches the news through the Search command and its TextBox. The results appear as a Search
 * results row at the top of the feed list with a match count, and they are held in
 * Bookmark.searchResults. A blank word is refused with an Alert.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Job 9: search the news for a word. */
public class SearchTest extends MidletHarness {

    @Test
    public void searchListsTheItemsHoldingTheWordHighlighted() throws Exception {
        update();
        command("Search");
        // The upper-case word still matches "prices", "rice" and "Rice", so matching ignores case
        // and also finds the word inside longer words.
        type("RICE");
        assertEquals("\u2022 Search results for <b>'RICE' (3)", row(0));
        open("Search results");
        assertArrayEquals(new String[] {"\u2022 <b>Tea prices rise</b>", "\u2022 <b>Monsoon arrives early</b>",
                "\u2022 <b>Rice genome mapped</b>"}, rows());
        open("Monsoon");
        // The hit keeps the article's own case and is wrapped in bold and a black-on-yellow colour
        // tag.
        assertTrue(row(0), row(0).indexOf("the <b><color f=\"000000\" b=\"ffff00\">rice</color></b> harvest") != -1);
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        open("Europe");
        open("New bridge");
        key(Canvas.LEFT);
        key(Canvas.LEFT);
        // Reading New bridge and then deleting read items shifts the index. The results still list
        // the same three items, with Monsoon now shown as read.
        command("Delete read");
        open("Search results");
        assertArrayEquals("the same items after the index changed", new String[] {"\u2022 <b>Tea prices rise</b>",
                "\u2022 Monsoon arrives early", "\u2022 <b>Rice genome mapped</b>"}, rows());
    }

    @Test
    public void anEmptyWordIsRefused() throws Exception {
        start();
        command("Search");
        type("  ");
        assertTrue(current() instanceof Alert);
        // A word of only spaces leaves searchResults null.
        assertEquals(null, Bookmark.searchResults);
    }
}
