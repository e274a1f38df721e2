package unnamed;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.net.Socket;
import java.nio.file.Files;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Image;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;

import org.junit.After;
import org.microemu.app.Common;
import org.junit.Before;

/**
 * Starts FreeNews in MicroEmulator, headless and in-process, and drives it as a person would:
 * keys, commands and dialogs. Each test class runs in its own JVM.
 */
public abstract class MidletHarness {
    static final File HOME = tempDir("freenews-home");
    static Process server;
    static final int port = freePort();
    static FeedController controller;
    static Common emulator;

    static File tempDir(String name) {
        try {
            File dir = Files.createTempDirectory(name).toFile();
            dir.deleteOnExit();
            return dir;
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /**
     * Starts the MIDlet as on a new start of the phone and returns its controller. The first
     * start of a test starts the emulator; a later one starts the MIDlet again in the same
     * emulator, which keeps the record stores.
     */
    static FeedController start() throws Exception {
        App.display = null;
        App.cleanupPending = false;
        if (emulator == null) {
            File jad = new File(HOME, "FreeNews.jad");
            String text = new String(Files.readAllBytes(new File("target/FreeNews.jad").toPath()), "UTF-8");
            text = text.replaceAll("FreeNews-Server: .*", "FreeNews-Server: http://127.0.0.1:" + port + "/");
            Files.write(jad.toPath(), text.getBytes("UTF-8"));
            org.microemu.app.Headless.main(new String[] {"--appclassloader", "system",
                    "com.wellevex.client.FreeNews", "--propertiesjad", jad.getPath()});
            Method instance = Common.class.getDeclaredMethod("getInstance");
            instance.setAccessible(true);
            emulator = (Common) instance.invoke(null);
        } else {
            emulator.initMIDlet(true);
        }
        for (int i = 0; i < 100 && !(App.display != null && App.display.getCurrent() instanceof LayoutCanvas); i++) {
            Thread.sleep(50);
        }
        controller = ((LayoutCanvas) App.display.getCurrent()).controller;
        waitIdle();
        return controller;
    }

    static int freePort() {
        try (java.net.ServerSocket s = new java.net.ServerSocket(0)) {
            return s.getLocalPort();
        } catch (Exception e) {
            throw new RuntimeException(e);
        }
    }

    /** Starts the news server stand-in on the port of this JVM, serving a copy of stubs/data. */
    static File startServer() throws Exception {
        File data = tempDir("freenews-data");
        for (File f : new File("stubs/data").listFiles()) {
            Files.copy(f.toPath(), new File(data, f.getName()).toPath());
        }
        String java = System.getProperty("java.home") + "/bin/java";
        server = new ProcessBuilder(java, "stubs/NewsServer.java", data.getPath(), "" + port)
                .redirectErrorStream(true).redirectOutput(new File("target/news-server.log")).start();
        for (int i = 0; i < 200; i++) {
            try (Socket s = new Socket("127.0.0.1", port)) {
                return data;
            } catch (Exception e) {
                Thread.sleep(50);
            }
        }
        throw new Exception("server did not start");
    }

    /** Each test starts as on a new phone: no record stores, and the statics of a new VM. */
    @Before
    public void clearPhone() throws Exception {
        if (emulator != null) {
            if (App.cleanupPending) {
                start();
            }
            command("Reset");
            choose("Clear everything");
            exit();
        }
        Bookmark.searchResults = null;
        Bookmark.rootIndexes = null;
    }

    /** Two root folders, a subfolder and four feeds; Europe has 2 unread items, Asia 1 of 2. */
    static void seed() throws Exception {
        int world = Bookmark.insertEntry((byte) 1, 1, -1, "World", null, (byte) 1, -1);
        int africa = Bookmark.insertEntry((byte) 1, 11, world, "Africa", null, (byte) 1, -1);
        int tech = Bookmark.insertEntry((byte) 1, 2, -1, "Technology", null, (byte) 1, -1);
        Bookmark.insertEntry((byte) 2, 101, world, "Europe", null, (byte) 1, -1);
        Bookmark.insertEntry((byte) 2, 102, world, "Asia", null, (byte) 1, -1);
        Bookmark.insertEntry((byte) 2, 111, africa, "North Africa", null, (byte) 1, -1);
        Bookmark.insertEntry((byte) 2, 201, tech, "Gadgets", null, (byte) 1, -1);
        RecordIndex index = controller.index;
        index.insertEntry(false, 101, true, false, 1000, 1, 0);
        index.insertEntry(false, 101, true, false, 2000, 2, 0);
        index.insertEntry(false, 102, true, false, 1500, 3, 0);
        index.insertEntry(false, 102, false, false, 1200, 4, 0);
    }

    /** Starts the stand-in and the MIDlet, fetches the stand-in's feeds and news, and returns its data. */
    static File update() throws Exception {
        File data = startServer();
        start();
        command("Update");
        return data;
    }

    /** Adds an item to the stand-in's data. */
    static void addItem(File data, String item) throws Exception {
        File news = new File(data, "news.xml");
        String xml = new String(Files.readAllBytes(news.toPath()), "UTF-8");
        Files.write(news.toPath(), xml.replace("</news>", item + "</news>").getBytes("UTF-8"));
    }

    @After
    public void stopServer() {
        if (server != null) {
            server.destroy();
            server = null;
        }
    }

    static void waitIdle() throws Exception {
        Thread.sleep(50);
        for (int i = 0; i < 400 && (controller.running || !FeedController.pendingTasks.isEmpty()); i++) {
            Thread.sleep(50);
        }
        Thread.sleep(50);
    }

    static Object field(String name) throws Exception {
        Field f = FeedController.class.getDeclaredField(name);
        f.setAccessible(true);
        return f.get(controller);
    }

    /** Chooses a command of the canvas by its label and waits for the work it queues. */
    static void command(String label) throws Exception {
        send(label);
        waitIdle();
    }

    static void send(String label) throws Exception {
        for (Field f : FeedController.class.getDeclaredFields()) {
            if (f.getType() == Command.class) {
                f.setAccessible(true);
                Command c = (Command) f.get(controller);
                if (c.getLabel().equals(label)) {
                    controller.commandAction(c, controller.canvas);
                    return;
                }
            }
        }
        throw new IllegalArgumentException(label);
    }

    static Displayable current() throws Exception {
        Thread.sleep(100);
        return App.display.getCurrent();
    }

    /** Types text into the open TextBox and presses OK. */
    static void type(String text) throws Exception {
        TextBox box = (TextBox) current();
        box.setString(text);
        controller.commandAction((Command) field("okCmd"), box);
        waitIdle();
    }

    /** Picks the entry of the open List that starts with the given text. */
    static void choose(String prefix) throws Exception {
        List list = (List) current();
        for (int i = 0; i < list.size(); i++) {
            if (list.getString(i).startsWith(prefix)) {
                list.setSelectedIndex(i, true);
                controller.commandAction(List.SELECT_COMMAND, list);
                waitIdle();
                return;
            }
        }
        throw new IllegalArgumentException(prefix);
    }

    static void key(int gameAction) throws Exception {
        LayoutCanvas canvas = controller.canvas;
        canvas.keyPressed(canvas.getKeyCode(gameAction));
        canvas.keyReleased(0);
        waitIdle();
    }

    static void keyNum(int keyCode) throws Exception {
        controller.canvas.keyPressed(keyCode);
        controller.canvas.keyReleased(keyCode);
        waitIdle();
    }

    static ItemList list() {
        return (ItemList) controller.canvas.focusedSection;
    }

    /** The text of every item of a row as FormItem holds it, markup and list prefix included. */
    static String row(int i) throws Exception {
        ItemList l = list();
        short selected = l.selectedIndex;
        l.setSelected(i);
        Field slots = ItemList.class.getDeclaredField("slots");
        slots.setAccessible(true);
        StringBuffer text = new StringBuffer();
        FormItem[] items = (FormItem[]) ((Object[]) slots.get(l))[i];
        for (int k = 0; k < items.length; k++) {
            text.append(k > 0 ? " | " : "").append(items[k].text);
        }
        l.setSelected(selected);
        return text.toString();
    }

    static String[] rows() throws Exception {
        String[] result = new String[list().itemCount];
        for (int i = 0; i < result.length; i++) {
            result[i] = row(i);
        }
        return result;
    }

    static String selectedRow() throws Exception {
        return row(list().selectedIndex);
    }

    /** Moves the selection from the first row down to the row holding the text. */
    static void select(String text) throws Exception {
        keyNum(Canvas.KEY_NUM1);
        for (int i = 0; i < 100 && selectedRow().indexOf(text) == -1; i++) {
            key(Canvas.DOWN);
        }
        if (selectedRow().indexOf(text) == -1) {
            throw new IllegalArgumentException(text);
        }
    }

    static void open(String text) throws Exception {
        select(text);
        key(Canvas.RIGHT);
    }

    static String breadcrumb() throws Exception {
        FormItem path = (FormItem) field("path");
        return path.lines.toString();
    }

    static int[] paint() {
        LayoutCanvas canvas = controller.canvas;
        Image image = Image.createImage(canvas.getWidth(), canvas.getHeight());
        canvas.paint(image.getGraphics());
        int[] rgb = new int[canvas.getWidth() * canvas.getHeight()];
        image.getRGB(rgb, 0, canvas.getWidth(), 0, 0, canvas.getWidth(), canvas.getHeight());
        return rgb;
    }

    /** Ends the MIDlet with its Exit command and waits until its worker is gone. */
    static void exit() throws Exception {
        command("Exit");
        Thread.sleep(300);
    }
}
