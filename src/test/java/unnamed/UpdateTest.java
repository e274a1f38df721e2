/*
 * Runs Update against the local news server and checks the feeds and items it stores. Another
 * Update fetches only newer news, Stop keeps what was already stored, and an unreachable server
 * leaves an error in the status bar. items() counts the entries in the controller's index.
 */
package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;

/** Job 2: Update from the news server stand-in. */
public class UpdateTest extends MidletHarness {

    static int items() {
        return controller.index.dataSize / controller.index.entrySize;
    }

    @Test
    public void updateFillsTheFeedsAndThenFetchesOnlyNewerNews() throws Exception {
        File data = startServer();
        start();
        command("Update");
        // The server's data adds Science to the seeded tree and gives 10 items in total.
        assertArrayEquals(new String[] {"<b>World</b>", "\u2022 Europe (3)", "\u2022 Asia (2)", "<b>Africa</b>",
                "\u2022 North Africa (1)", "<b>Technology</b>", "\u2022 Gadgets (2)", "\u2022 Science (2)"}, rows());
        assertEquals(10, items());
        // A second Update with unchanged server data adds nothing.
        command("Update");
        assertEquals("nothing new, nothing added", 10, items());
        File xml = new File(data, "news.xml");
        // One newer item is appended to the server's feed 202; the next Update adds just that one,
        // so Science goes from 2 to 3.
        String text = new String(Files.readAllBytes(xml.toPath()), "UTF-8").replace("</news>",
                "<item id=\"1013\" feed=\"202\" date=\"1780000400\"><subject>Late</subject><body>New</body></item></news>");
        Files.write(xml.toPath(), text.getBytes("UTF-8"));
        command("Update");
        assertEquals(11, items());
        assertEquals("\u2022 Science (3)", row(7));
    }

    @Test
    public void stopEndsTheUpdateAndKeepsWhatItStored() throws Exception {
        startServer();
        start();
        // While the test holds storeLock the worker cannot store. Stop is sent after the feeds
        // have arrived, so only the item the worker already holds is stored.
        synchronized (App.storeLock) {
            // the worker waits for the store with the first item in hand
            send("Update");
            for (int i = 0; i < 100 && (Bookmark.feeds == null || Bookmark.feeds.length < 5); i++) {
                Thread.sleep(50);
            }
            Thread.sleep(300);
            send("Stop");
        }
        waitIdle();
        assertEquals(1, items());
        assertEquals("\u2022 Europe (1)", row(1));
        // The next Update fetches the remaining 9 items.
        command("Update");
        assertEquals("the next Update fetches the rest", 10, items());
    }

    @Test
    public void aServerThatDoesNotAnswerShowsTheErrorAndKeepsTheNews() throws Exception {
        // With no server started the connection fails: the bar is highlighted, its label names the
        // exception, and the list stays empty.
        start();
        command("Update");
        FormItem bar = (FormItem) field("bar");
        assertTrue(bar.highlighted);
        assertTrue(bar.label, bar.label.indexOf("Exception") != -1);
        assertEquals(0, list().itemCount);
    }
}

