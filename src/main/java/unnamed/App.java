/*
 * Holds the static state every part of the application reads and writes: the display, the user
 * settings, fonts, shared locks, a timer and the news and index record stores. openStore opens the
 * two stores on demand under storeLock, and closeAll closes them and nulls the fields, so a later
 * openStore opens them again. The settings live as one record in the "prefs" store. loadPrefs and
 * savePrefs read and write the same six fields in the same order, so a field added to one must be
 * added to the other at the same place.
 */
package unnamed;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.util.Timer;

import javax.microedition.lcdui.Display;
import javax.microedition.lcdui.Font;
import javax.microedition.rms.RecordStore;

/**
 * Static state shared by every part: display, settings, fonts, locks and the two record stores
 * that hold the news records and the index.
 */
public final class App {

    public static Display display = null;
    public static final String EMPTY = "";
    public static String loadingText = "Loading";
    /**
     * Small font, which matches the default textSize of 0 until setFonts runs.
     */
    public static Font bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);

    // Settings, kept in the "prefs" store. textSize: 0 small, 1 medium, 2 large.
    public static int theme = 0;
    public static int textSize = 0;
    public static int listStyle = 0;
    public static boolean pageScroll = false;
    // The view the index is built for: 3 sorts all news by date (node type 1).
    public static int indexView = 0;
    // The index key order: true sorts oldest first.
    public static boolean oldestFirst = false;
    // The view the user chose, saved with the bookmarks record.
    public static byte viewMode = 0;

    public static final String prefixOrdered = "> ";
    public static final String prefixBullet = "\u2022 ";
    public static final String prefixDefault = "  ";
    public static final String prefixDot = "\u00B7 ";
    public static final String prefixDash = "- ";

    // 1 while an index rebuilt by applyOps 0x80 is saved, so save writes a fresh store.
    public static int rebuildMode = 0;
    public static boolean memoryOnly = false;
    public static boolean debugMode = false;
    public static boolean cleanupPending = false;
    /**
     * Last error text set by logError; the worker clears it before each task and, when it is set
     * afterwards, shows it as that task's result.
     */
    public static String errorText = null;

    public static Timer timer = null;
    /**
     * The worker waits on this lock for at most 2000 ms after it switches the display back to the
     * canvas.
     */
    public static Object repaintLock = new Object();
    /**
     * Guards opening and closing of the two stores; the worker also holds it while it adds a news
     * record, so closeAll cannot close the store in between.
     */
    public static final Object storeLock = new Object();

    public static final String dataStoreName = "news";
    public static final String indexStoreName = "index";
    public static RecordStore dataStore = null;
    public static RecordStore metaStore = null;

    /**
     * Opens with create set, so a missing store is made and a store already open is kept; a
     * failure is logged with code S1 and leaves that field null.
     */
    public static void openStore() {
        synchronized (storeLock) {
            try {
                if (dataStore == null) {
                    dataStore = RecordStore.openRecordStore(dataStoreName, true);
                }
                if (metaStore == null) {
                    metaStore = RecordStore.openRecordStore(indexStoreName, true);
                }
            } catch (Exception e) {
                logError("S1: ", e);
            }
        }
    }

    public static void closeAll() {
        synchronized (storeLock) {
            try {
                // Each store closes in its own try, so an error on the first does not keep the
                // second open; both fields are nulled either way.
                if (dataStore != null) {
                    dataStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
            try {
                if (metaStore != null) {
                    metaStore.closeRecordStore();
                }
            } catch (Exception e) {
            }
            dataStore = null;
            metaStore = null;
        }
    }

    /**
     * Prints the error and keeps its text for the status bar.
     */
    public static void logError(String message, Exception e) {
        errorText = message + e;
        System.out.println(errorText);
    }

    public static void setFonts() {
        bodyFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN,
                textSize == 1 ? Font.SIZE_MEDIUM : textSize == 2 ? Font.SIZE_LARGE : Font.SIZE_SMALL);
    }

    public static void loadPrefs() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("prefs", true);
            if (rs.getNumRecords() > 0) {
                // Record 1 is the only prefs record, added by the first savePrefs; the six fields
                // take 6 bytes.
                DataInputStream in = new DataInputStream(new ByteArrayInputStream(rs.getRecord(1)));
                theme = in.readByte();
                textSize = in.readByte();
                listStyle = in.readByte();
                pageScroll = in.readBoolean();
                indexView = in.readByte();
                oldestFirst = in.readBoolean();
            } else {
                theme = textSize = listStyle = indexView = 0;
                pageScroll = oldestFirst = false;
            }
        } catch (Exception e) {
            // A short or bad record stops reading here: fields read before the failure keep their
            // new values and the rest keep their old ones.
            logError("P1: ", e);
        }
        close(rs);
        setFonts();
    }

    public static void savePrefs() {
        RecordStore rs = null;
        try {
            rs = RecordStore.openRecordStore("prefs", true);
            ExposedByteStream bytes = new ExposedByteStream(8);
            DataOutputStream out = new DataOutputStream(bytes);
            out.writeByte(theme);
            out.writeByte(textSize);
            out.writeByte(listStyle);
            out.writeBoolean(pageScroll);
            out.writeByte(indexView);
            out.writeBoolean(oldestFirst);
            // In an empty store the first record gets id 1, which loadPrefs reads; later saves
            // overwrite it.
            if (rs.getNumRecords() == 0) {
                rs.addRecord(bytes.getBuffer(), 0, bytes.size());
            } else {
                rs.setRecord(1, bytes.getBuffer(), 0, bytes.size());
            }
        } catch (Exception e) {
            logError("P2: ", e);
        }
        close(rs);
    }

    /**
     * Closing errors are ignored and null is accepted, since this also runs after a failed open.
     */
    private static void close(RecordStore rs) {
        try {
            if (rs != null) {
                rs.closeRecordStore();
            }
        } catch (Exception e) {
        }
    }
}
