/*
 * Stand-in for the FreeNews news server, which can't be had here. JDK only. It serves what it
 * reads from the data folder (news.xml and the pictures beside it), read again for every request:
 *   GET /categories                   gzip XML: the folders with their feeds
 *   GET /catalog                      gzip XML: every feed with its link
 *   GET /news?feed=ID&since=SECONDS   binary: the feed's items newer than SECONDS
 * Run: java stubs/NewsServer.java stubs/data 8080
 */
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;
import javax.xml.parsers.DocumentBuilderFactory;
import org.w3c.dom.Element;
import org.w3c.dom.Node;
import org.w3c.dom.NodeList;

public class NewsServer {
    // bodies longer than this many bytes are sent as a gzip member
    static final int COMPRESS_OVER = 300;

    public static void main(String[] args) throws Exception {
        File dir = new File(args[0]);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", Integer.parseInt(args[1])), 0);
        server.createContext("/", exchange -> {
            try {
                answer(dir, exchange);
            } catch (Exception e) {
                e.printStackTrace();
                exchange.sendResponseHeaders(500, -1);
            }
            exchange.close();
        });
        server.start();
        System.out.println("News server on port " + args[1]);
    }

    static void answer(File dir, HttpExchange exchange) throws Exception {
        Element data = DocumentBuilderFactory.newInstance().newDocumentBuilder()
                .parse(new File(dir, "news.xml")).getDocumentElement();
        String path = exchange.getRequestURI().getPath();
        byte[] body;
        if (path.endsWith("/categories")) {
            StringBuilder xml = new StringBuilder("<categories>");
            for (Element folder : children(data, "folder")) {
                folderXml(folder, xml);
            }
            body = gzip(xml.append("</categories>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/catalog")) {
            StringBuilder xml = new StringBuilder("<catalog>");
            NodeList feeds = data.getElementsByTagName("*");
            for (int i = 0; i < feeds.getLength(); i++) {
                Element feed = (Element) feeds.item(i);
                if (feed.getTagName().equals("feed") || feed.getTagName().equals("catalog")) {
                    xml.append("<feed id=\"").append(feed.getAttribute("id")).append("\"><title>")
                            .append(feed.getAttribute("title")).append("</title><link>")
                            .append(feed.getAttribute("link")).append("</link></feed>");
                }
            }
            body = gzip(xml.append("</catalog>").toString().getBytes(StandardCharsets.UTF_8));
        } else if (path.endsWith("/news")) {
            body = news(dir, data, query(exchange, "feed"), Long.parseLong(query(exchange, "since")));
        } else {
            exchange.sendResponseHeaders(404, -1);
            return;
        }
        exchange.sendResponseHeaders(200, body.length);
        try (OutputStream out = exchange.getResponseBody()) {
            out.write(body);
        }
    }

    static void folderXml(Element folder, StringBuilder xml) {
        xml.append("<bookmark id=\"").append(folder.getAttribute("id")).append("\"><title>")
                .append(folder.getAttribute("title")).append("</title>");
        for (Element feed : children(folder, "feed")) {
            xml.append("<feed id=\"").append(feed.getAttribute("id")).append("\"><title>")
                    .append(feed.getAttribute("title")).append("</title></feed>");
        }
        for (Element sub : children(folder, "folder")) {
            folderXml(sub, xml);
        }
        xml.append("</bookmark>");
    }

    /** Short count, then per item: id, date, the record as the client stores it, the picture. */
    static byte[] news(File dir, Element data, String feed, long since) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        DataOutputStream out = new DataOutputStream(bytes);
        java.util.List<Element> items = new java.util.ArrayList<>();
        for (Element item : children(data, "item")) {
            if (item.getAttribute("feed").equals(feed) && Long.parseLong(item.getAttribute("date")) > since) {
                items.add(item);
            }
        }
        out.writeShort(items.size());
        for (Element item : items) {
            ByteArrayOutputStream record = new ByteArrayOutputStream();
            DataOutputStream rec = new DataOutputStream(record);
            byte[] subject = text(item, "subject").getBytes(StandardCharsets.UTF_8);
            byte[] body = text(item, "body").getBytes(StandardCharsets.UTF_8);
            boolean compressed = body.length > COMPRESS_OVER;
            if (compressed) {
                body = gzip(body);
            }
            rec.writeShort(1);
            rec.writeShort(subject.length);
            rec.write(subject);
            rec.writeBoolean(compressed);
            rec.writeShort(body.length);
            rec.write(body);
            byte[] picture = item.hasAttribute("picture")
                    ? Files.readAllBytes(new File(dir, item.getAttribute("picture")).toPath()) : new byte[0];
            out.writeInt(Integer.parseInt(item.getAttribute("id")));
            out.writeInt(Integer.parseInt(item.getAttribute("date")));
            out.writeShort(record.size());
            out.write(record.toByteArray());
            out.writeInt(picture.length);
            out.write(picture);
        }
        return bytes.toByteArray();
    }

    static java.util.List<Element> children(Element parent, String tag) {
        java.util.List<Element> result = new java.util.ArrayList<>();
        for (Node n = parent.getFirstChild(); n != null; n = n.getNextSibling()) {
            if (n instanceof Element && ((Element) n).getTagName().equals(tag)) {
                result.add((Element) n);
            }
        }
        return result;
    }

    static String text(Element item, String tag) {
        return children(item, tag).get(0).getTextContent().trim();
    }

    static String query(HttpExchange exchange, String name) {
        for (String pair : exchange.getRequestURI().getRawQuery().split("&")) {
            if (pair.startsWith(name + "=")) {
                return pair.substring(name.length() + 1);
            }
        }
        return "0";
    }

    static byte[] gzip(byte[] data) throws Exception {
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        try (GZIPOutputStream out = new GZIPOutputStream(bytes)) {
            out.write(data);
        }
        return bytes.toByteArray();
    }
}
