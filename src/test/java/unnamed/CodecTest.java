package unnamed;

import static org.junit.Assert.assertEquals;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** GzipReader and XmlPullParser on real gzip XML, read into the folders and feeds. */
public class CodecTest extends MidletHarness {

    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return bytes.toByteArray();
    }

    static XmlPullParser parser(String xml) throws Exception {
        XmlPullParser parser = new XmlPullParser(new GzipReader(new ByteArrayInputStream(gzip(xml)), 32768), -1);
        parser.nextEvent();
        return parser;
    }

    @Test
    public void categoriesBecomeFoldersAndFeedsInDocumentOrder() throws Exception {
        start();
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?><categories>\n <bookmark id=\"1\"><title>Caf\u00e9 \u20ac</title>");
        for (int i = 0; i < 300; i++) {
            // enough text for several deflate blocks and back references over the window
            xml.append("<feed id=\"").append(100 + i).append("\"><title>Feed number ").append(i).append("</title></feed>\n");
        }
        xml.append("<bookmark id=\"11\"><title>Sub</title><feed id=\"7\"><title>Deep</title></feed></bookmark>");
        xml.append("<!-- a comment --></bookmark><bookmark id=\"2\"><title>Two</title></bookmark></categories>");
        controller.running = true;
        Bookmark.parseCategories(controller, 1, parser(xml.toString()), -1, new int[] {150, 42}, -1);
        controller.running = false;
        assertEquals(3, Bookmark.bookmarks.length);
        assertEquals("Caf\u00e9 \u20ac", Bookmark.bookmarks[0].title);
        assertEquals("Sub", Bookmark.bookmarks[1].title);
        assertEquals(0, Bookmark.bookmarks[1].parentIndex);
        assertEquals("Two", Bookmark.bookmarks[2].title);
        assertEquals(301, Bookmark.feeds.length);
        assertEquals("Feed number 299", Bookmark.feeds[299].title);
        assertEquals("the saved order comes back", 42, Bookmark.feeds[50].order);
        assertEquals("Deep", Bookmark.feeds[300].title);
        assertEquals(1, Bookmark.feeds[300].parentIndex);
    }

    @Test
    public void theCatalogKeepsEachFeedsLink() throws Exception {
        start();
        controller.running = true;
        Bookmark.parseCategories(controller, 4, parser("<catalog><feed id=\"5\"><title>Sports</title><link>http://s/x</link></feed>"
                + "<feed id=\"6\"><title>Weather</title><link>http://w</link></feed></catalog>"), -1, null, -1);
        controller.running = false;
        assertEquals(2, Bookmark.pendingItems.length);
        assertEquals("http://s/x", Bookmark.pendingItems[0].description);
        assertEquals(6, Bookmark.pendingItems[1].pageId);
        assertEquals(null, Bookmark.feeds);
    }
}
