/*
 * Builds gzip bytes with the JDK's GZIPOutputStream and reads them back through GzipReader as
 * chars, either directly or through XmlPullParser into Bookmark.parseCategories. The tests then
 * check the folder and feed lists, pendingItems, or App.errorText when the input stops early. The
 * direct reads show whether characters survive deflate block ends, stored blocks and a smaller
 * window.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.util.Arrays;
import java.util.zip.GZIPOutputStream;

import org.junit.Test;

/** GzipReader and XmlPullParser on real gzip XML, read into the folders and feeds. */
public class CodecTest extends MidletHarness {

    /**
     * Default compression in one stream, with no flush between parts.
     */
    static byte[] gzip(String text) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        GZIPOutputStream out = new GZIPOutputStream(bytes);
        out.write(text.getBytes("UTF-8"));
        out.close();
        return bytes.toByteArray();
    }

    /** Each part ends its deflate block with a flush, at the compression level given. */
    static byte[] gzip(final int level, String... parts) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        // Passing true turns on sync flush, so each flush() below closes the current deflate block
        // at the part boundary.
        GZIPOutputStream out = new GZIPOutputStream(bytes, true) {
            {
                // def is the stream's protected Deflater; the instance initializer runs after the
                // superclass constructor and before any write, so the level applies to all data;
                // level 0 gives stored blocks.
                def.setLevel(level);
            }
        };
        for (String part : parts) {
            out.write(part.getBytes("UTF-8"));
            out.flush();
        }
        out.close();
        return bytes.toByteArray();
    }

    static GzipReader reader(byte[] gzip, int window) throws Exception {
        return new GzipReader(new ByteArrayInputStream(gzip), window);
    }

    /**
     * Drains the reader in chunk-sized calls until -1, so lost or repeated chars at a call
     * boundary show up in the result.
     */
    static String read(GzipReader in, int chunk) throws Exception {
        StringBuffer text = new StringBuffer();
        char[] buffer = new char[chunk];
        for (int n; (n = in.read(buffer, 0, chunk)) != -1; ) {
            text.append(buffer, 0, n);
        }
        return text.toString();
    }

    static XmlPullParser parser(byte[] gzip) throws Exception {
        // The parser is returned already advanced by one event.
        XmlPullParser parser = new XmlPullParser(reader(gzip, 32768), -1);
        parser.nextEvent();
        return parser;
    }

    static XmlPullParser parser(String xml) throws Exception {
        return parser(gzip(xml));
    }

    @Test
    public void categoriesBecomeFoldersAndFeedsInDocumentOrder() throws Exception {
        start();
        // The first title holds two- and three-byte UTF-8 characters to check the decoding.
        StringBuffer xml = new StringBuffer("<?xml version=\"1.0\"?><categories>\n <bookmark id=\"1\"><title>Caf\u00e9 \u20ac</title>");
        for (int i = 0; i < 300; i++) {
            // enough text for several deflate blocks and back references over the window
            xml.append("<feed id=\"").append(100 + i).append("\"><title>Feed number ").append(i).append("</title></feed>\n");
        }
        // The nested folder 11 comes after 300 feeds of folder 1, and a comment and a sibling
        // folder 2 follow, so folders come out as Café, Sub with parent 0, then Two.
        xml.append("<bookmark id=\"11\"><title>Sub</title><feed id=\"7\"><title>Deep</title></feed></bookmark>");
        xml.append("<!-- a comment --></bookmark><bookmark id=\"2\"><title>Two</title></bookmark></categories>");
        controller.running = true;
        // The pair {150, 42} gives saved order 42 to feed id 150; ids start at 100, so that is
        // feed 50, as asserted below.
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
        // Kind 4 sends each catalog feed to pendingItems, keeping its link in description and its
        // id in pageId, and leaves feeds null.
        Bookmark.parseCategories(controller, 4, parser("<catalog><feed id=\"5\"><title>Sports</title><link>http://s/x</link></feed>"
                + "<feed id=\"6\"><title>Weather</title><link>http://w</link></feed></catalog>"), -1, null, -1);
        controller.running = false;
        assertEquals(2, Bookmark.pendingItems.length);
        assertEquals("http://s/x", Bookmark.pendingItems[0].description);
        assertEquals(6, Bookmark.pendingItems[1].pageId);
        assertEquals(null, Bookmark.feeds);
    }

    @Test
    public void readsGoOnAcrossBlockEndsStoredBlocksAndASmallWindow() throws Exception {
        // Each part was flushed into its own block, so reading in chunks of 3 starts the second
        // read exactly at a block end.
        assertEquals("a read starting at a block's end", "abcdef", read(reader(gzip(6, "abc", "def"), 32768), 3));
        // Single-char reads across a one-char block each, then -1 at the end of the stream.
        GzipReader chars = reader(gzip(6, "<", "a"), 32768);
        assertEquals('<', chars.read());
        assertEquals('a', chars.read());
        assertEquals(-1, chars.read());
        assertEquals("stored blocks", "plain words", read(reader(gzip(0, "plain words"), 32768), 100));
        StringBuffer digits = new StringBuffer();
        for (int i = 0; i < 400; i++) {
            digits.append("0123456789");
        }
        // 4000 repeating digits compress to back references, read here with a 1024 window instead
        // of 32768.
        assertEquals(digits.toString(), read(reader(gzip(6, digits.toString()), 1024), 100));
    }

    /**
     * The timeout turns a hang on cut input into a failure.
     */
    @Test(timeout = 20000)
    public void aCutDownloadEndsTheParseWithAnError() throws Exception {
        start();
        StringBuffer xml = new StringBuffer("<categories><bookmark id=\"1\"><title>World</title>");
        for (int i = 0; i < 300; i++) {
            xml.append("<feed id=\"").append(100 + i).append("\"><title>Feed number ").append(i).append("</title></feed>");
        }
        byte[] whole = gzip(xml.toString());
        controller.running = true;
        // A gzip trailer is 8 bytes, so dropping 20 removes it and part of the deflate data,
        // ending the stream mid-element.
        Bookmark.parseCategories(controller, 1, parser(Arrays.copyOf(whole, whole.length - 20)), -1, null, -1);
        assertTrue(App.errorText, App.errorText.indexOf("EOF") != -1);
        // Cleared so the next assertion sees only the second parse's error.
        App.errorText = null;
        // A whole gzip stream whose XML stops with elements still open gives "Unexpected EOF".
        Bookmark.parseCategories(controller, 1, parser("<categories><bookmark id=\"2\"><title>Two</title>"), -1, null, -1);
        controller.running = false;
        assertTrue(App.errorText, App.errorText.indexOf("Unexpected EOF") != -1);
    }

    @Test
    public void tagNamesEndAtAnyWhitespaceAndEndTagsMatchWhole() throws Exception {
        start();
        controller.running = true;
        // A newline or tab ends a tag name, and an end tag may carry a space before ">".
        Bookmark.parseCategories(controller, 1, parser("<categories><bookmark\n id=\"1\"><title>World</title >"
                + "<feed\tid=\"5\"><title>Europe</title></feed></bookmark></categories>"), -1, null, -1);
        controller.running = false;
        assertEquals("World", Bookmark.bookmarks[0].title);
        assertEquals("Europe", Bookmark.feeds[0].title);
        // "</tit>" only shares a prefix with "title", so the third nextEvent here must throw
        // IOException rather than close the element.
        XmlPullParser parser = parser("<a><title>x</tit></a>");
        parser.nextEvent();
        parser.nextEvent();
        try {
            parser.nextEvent();
            fail("</tit> closed <title>");
        } catch (IOException e) {
        }
    }
}
