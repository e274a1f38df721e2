/*
 * Drives the emulated MIDlet through reading news. Each test fetches the server's feeds and items
 * with update(), then walks the screens with open, key and command. It checks the rows as FormItem
 * markup: a bold tag marks an unread item, and a red asterisk marks an item marked for later. The
 * @Before reset empties the record stores first, so every count comes from the server's data
 * alone.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;

import javax.microedition.lcdui.Canvas;

import org.junit.Test;

/** Jobs 4 to 8: the news list, the article, read and unread, marked for later, notes. */
public class ReadTest extends MidletHarness {

    @Test
    public void aFeedListsItsNewsNewestFirstAndUnreadInBold() throws Exception {
        update();
        open("Europe");
        // All three items are wrapped in bold because none has been opened yet.
        assertArrayEquals(new String[] {"\u2022 <b>Alpine passes closed by snow</b>", "\u2022 <b>New bridge opens in Lisbon</b>",
                "\u2022 <b>Rail strike ends in France</b>"}, rows());
    }

    @Test
    public void anArticleShowsItsBodyAndPictureAndBecomesRead() throws Exception {
        update();
        open("Europe");
        // Opening the article is what marks it read; the bold is gone from its row after going
        // back.
        open("New bridge");
        assertEquals("[Feeds, Europe, New bridge opens in Lisbon]", breadcrumb());
        String article = row(0);
        // The whole article is a single row, holding the picture tag and the body markup together.
        assertTrue(article, article.indexOf("<img s=\"0") != -1);
        assertTrue(article, article.indexOf("<c>The bridge</c> links both banks.<br>It carries:") != -1);
        key(Canvas.LEFT);
        assertEquals("back on the same row", "\u2022 New bridge opens in Lisbon", selectedRow());
        key(Canvas.LEFT);
        // Reading one item drops Europe's unread count from 3 to 2.
        assertEquals("\u2022 Europe (2)", selectedRow());
    }

    @Test
    public void markReadAndUnreadOneItemOrAWholeFeed() throws Exception {
        update();
        // The feed list starts with Europe selected, so this toggles the whole feed: its 3 unread
        // items go to 0, and the second toggle brings them back to 3.
        command("Mark read/unread");
        assertEquals("\u2022 Europe (0)", selectedRow());
        command("Mark read/unread");
        assertEquals("\u2022 Europe (3)", selectedRow());
        open("Europe");
        // Inside a feed the same command toggles only the selected item.
        command("Mark read/unread");
        assertEquals("\u2022 Alpine passes closed by snow", selectedRow());
        command("Mark read/unread");
        assertEquals("\u2022 <b>Alpine passes closed by snow</b>", selectedRow());
    }

    @Test
    public void markedForLaterListsTheMarkedItems() throws Exception {
        update();
        open("Asia");
        open("Tea prices");
        command("Mark for later");
        key(Canvas.LEFT);
        assertEquals("\u2022 <co f=\"c00000\">*</co> Tea prices rise", selectedRow());
        key(Canvas.LEFT);
        // KEY_NUM1 jumps to the first row, where a Marked for later folder now shows its count.
        keyNum(Canvas.KEY_NUM1);
        assertEquals("\u2022 Marked for later (1)", row(0));
        open("Marked for later");
        assertArrayEquals(new String[] {"\u2022 <co f=\"c00000\">*</co> Tea prices rise"}, rows());
        // Unmarking from inside that folder removes the item from the open list at once.
        command("Mark for later");
        assertEquals(0, list().itemCount);
    }

    @Test
    public void aNoteStaysUnderItsArticleAfterARestart() throws Exception {
        File data = update();
        open("Gadgets");
        open("A phone");
        addItem(data, "<item id=\"1013\" feed=\"201\" date=\"1780000400\"><subject>Tablets get cheaper</subject>"
                + "<body>Prices fall.</body></item>");
        // The new item arrives while the article is open, and the Update keeps the breadcrumb and
        // the article in place.
        command("Update");
        assertEquals("[Feeds, Gadgets, A phone that folds twice]", breadcrumb());
        assertTrue("the same article after the update", row(0).indexOf("fits a pocket") != -1);
        key(Canvas.LEFT);
        assertEquals("back on its row", "\u2022 A phone that folds twice", selectedRow());
        key(Canvas.RIGHT);
        command("Add note");
        type("Buy one");
        // Exit and start restart the MIDlet in the same emulator, which keeps the record stores,
        // so the note must come back from storage.
        exit();
        start();
        open("Gadgets");
        open("A phone");
        assertTrue(row(0), row(0).indexOf("Note: Buy one") != -1);
    }
}
