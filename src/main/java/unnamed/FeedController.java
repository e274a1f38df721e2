/*
 * Drives the user interface and its background work. start loads settings, bookmarks and the
 * index, builds a canvas of three sections (a path header, the main list and a status bar), then
 * starts a worker thread. show rebuilds the main list for the current screen, and loadSlot fills
 * one slot; for news rows and articles it goes through RecordIndex.visitRecord, which calls back
 * onDataReady. Keys and commands move through depth, openFeed and article. Long jobs are queued as
 * Integer codes in pendingTasks under lock and run one at a time by run, which shows progress in
 * the status bar and re-shows the list when a job ends.
 */
package unnamed;

import java.io.DataInputStream;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Timer;
import java.util.Vector;

import javax.microedition.io.Connector;
import javax.microedition.io.HttpConnection;
import javax.microedition.lcdui.Alert;
import javax.microedition.lcdui.AlertType;
import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.ChoiceGroup;
import javax.microedition.lcdui.Command;
import javax.microedition.lcdui.CommandListener;
import javax.microedition.lcdui.Displayable;
import javax.microedition.lcdui.Form;
import javax.microedition.lcdui.List;
import javax.microedition.lcdui.TextBox;
import javax.microedition.lcdui.TextField;
import javax.microedition.rms.RecordStore;
import javax.microedition.rms.RecordStoreFullException;

import com.wellevex.client.FreeNews;

/**
 * The controller: builds the screen, fills the main list slot by slot, routes keys and commands,
 * and runs the long tasks (update, search, delete, catalog, index rebuild) on a worker thread.
 * Screens: 0 the feed list, 1 the news of a feed, 2 an article. In view 3 the start screen is
 * the news of all feeds.
 */
public final class FeedController implements CommandListener, Runnable {

    public static RecordStore recordStore = null;
    /**
     * Task codes in the order queued; run takes them first in, first out and ends the thread at
     * the first element that is not an Integer.
     */
    public static Vector pendingTasks = new Vector();
    public static final Object lock = new Object();

    public LayoutCanvas canvas;
    /**
     * Set for the length of a task; Stop and exit clear it, and the loops of update, fetchNews,
     * search and catalog check it to end early.
     */
    public volatile boolean running = false;
    public RecordIndex index;
    /**
     * True when the chosen settings need a node type or key order the loaded index lacks; then
     * TASK_REBUILD is queued and App.indexView changes only when the rebuild runs.
     */
    public boolean stale = false;
    /**
     * Reset by delete; delete reports its negation as the number of deleted items.
     */
    public int removedCount = 0;

    private static final int TASK_UPDATE = 1, TASK_SEARCH = 2, TASK_DELETE = 3, TASK_CATALOG = 4,
            TASK_REMOVE = 5, TASK_REBUILD = 6;

    private final FreeNews midlet;
    private ItemList header, list, status;
    private FormItem path, bar;
    private RepaintTask stripes = null;
    private boolean fullScreen = false;

    /**
     * How many levels the user has opened from the start screen; backSelection[d] keeps the row
     * selected at level d before the next level opened.
     */
    private int depth = 0;
    private int[] backSelection = new int[3];
    /**
     * The bookmark whose news list is open; it may be a pseudo feed with pageId -1, such as the
     * search results or the later list.
     */
    private Bookmark openFeed = null;
    /**
     * Byte offsets into the index, one per row of the open news list: slot i shows the entry at
     * rows[i].
     */
    private int[] rows = new int[0];
    /** The item id of the open article; searchHits holds the item ids of the search results. */
    private int article = -1;
    /**
     * Bottom of the slot being loaded; onDataReady and loadSlot raise it as items stack up, and
     * loadSlot returns it.
     */
    private int slotHeight;
    /**
     * Plain subject of the last record visited, saved before markup is added, so the path line
     * shows no tags.
     */
    private String lastSubject = "";
    private String searchWord = null;
    private Vector searchHits = new Vector();
    /**
     * Item id to record name in the "images" store, so each picture is copied at most once per
     * session.
     */
    private Hashtable pictures = new Hashtable();
    private Bookmark removing = null;
    /**
     * Length header of the last download, or -1 when the server sends none; passed to
     * parseCategories.
     */
    private int contentLength;

    private final Command updateCmd = new Command("Update", Command.SCREEN, 1);
    private final Command stopCmd = new Command("Stop", Command.STOP, 2);
    private final Command searchCmd = new Command("Search", Command.SCREEN, 3);
    private final Command readCmd = new Command("Mark read/unread", Command.SCREEN, 4);
    private final Command laterCmd = new Command("Mark for later", Command.SCREEN, 5);
    private final Command noteCmd = new Command("Add note", Command.SCREEN, 6);
    private final Command deleteCmd = new Command("Delete read", Command.SCREEN, 7);
    private final Command addFeedCmd = new Command("Add feed", Command.SCREEN, 8);
    private final Command removeFeedCmd = new Command("Remove feed", Command.SCREEN, 9);
    private final Command settingsCmd = new Command("Settings", Command.SCREEN, 10);
    private final Command resetCmd = new Command("Reset", Command.SCREEN, 11);
    private final Command exitCmd = new Command("Exit", Command.EXIT, 12);
    private final Command okCmd = new Command("OK", Command.OK, 1);
    private final Command cancelCmd = new Command("Cancel", Command.CANCEL, 2);

    private TextBox searchBox, noteBox;
    private Form settingsForm;
    private List catalogList, resetList, removeList;
    private Alert alert;

    public FeedController(FreeNews midlet) {
        this.midlet = midlet;
    }

    public final void start() {
        App.timer = new Timer();
        App.loadPrefs();
        LayoutCanvas.applyTheme();
        Bookmark.loadRecords((byte) 1);
        Bookmark.loadRecords((byte) 2);
        try {
            // the picture cache of the articles is rebuilt in each session
            RecordStore.deleteRecordStore("images");
        } catch (Exception e) {
        }
        // Node type 1 builds the index sorted by date over all feeds for view 3; key type 1 sorts
        // oldest first.
        index = new RecordIndex(App.indexView == 3 ? (byte) 1 : (byte) 0, App.oldestFirst ? (byte) 1 : (byte) 0);
        index.load(-1, false);
        ItemList.maxItems = 40;

        header = new ItemList(4);
        path = FormItem.obtain();
        path.init((byte) 4, null, 0, 0, 0, null);
        header.addItem(path);
        path.addLine(rootTitle());
        list = new ItemList(1 | 2 | 4 | 32);
        status = new ItemList(4);
        bar = FormItem.obtain();
        bar.init((byte) 3, null, 0, 0, 0, null);
        status.addItem(bar);
        canvas = new LayoutCanvas(this);
        canvas.addSection(header);
        canvas.addSection(list);
        canvas.addSection(status);

        Command[] commands = {updateCmd, stopCmd, searchCmd, readCmd, laterCmd, noteCmd, deleteCmd,
                addFeedCmd, removeFeedCmd, settingsCmd, resetCmd, exitCmd};
        for (int i = 0; i < commands.length; i++) {
            canvas.addCommand(commands[i]);
        }
        // A negative saved selection means none was saved, so the first row is used.
        list.selectedIndex = (short) (Bookmark.selection < 0 ? 0 : Bookmark.selection);
        showCanvas(canvas);
        // Views 0 to 2 share an index grouped by feed and only view 3 needs the date index, so a
        // rebuild is needed only when exactly one of the two views is 3.
        if (App.viewMode != App.indexView && (App.viewMode == 3 || App.indexView == 3)) {
            queue(TASK_REBUILD);
        }
        // The worker starts last, so a rebuild queued above runs once the canvas is up.
        new Thread(this).start();
    }

    private String rootTitle() {
        return App.viewMode == 3 ? "All news" : "Feeds";
    }

    /** 0 the feed list, 1 a news list, 2 an article. */
    private int screen() {
        // Example: in view 3 at depth 0 the start screen is screen 1, the news of all feeds, and
        // depth 1 is an article.
        return depth + (App.viewMode == 3 ? 1 : 0);
    }

    // ================================================================
    //  Screen
    // ================================================================

    public final void showCanvas(LayoutCanvas c) {
        // Section widths follow the screen width before layout, so a size change reflows the
        // header and status bar.
        path.width = bar.width = LayoutCanvas.screenWidth;
        path.removeLines(0);
        c.layout();
        show(list.selectedIndex, distance());
    }

    /** How far the selected row stands below the top of the list; before the first show, as saved at exit. */
    private int distance() {
        // offsets[i] is the top of row i in the content; with offsets[3] = 60 and scrollY = 40,
        // row 3 stands 20 below the top.
        return list.offsets == null ? Bookmark.savedScrollY : list.offsets[list.selectedIndex] - list.scrollY;
    }

    /**
     * Rebuilds the main list for the current level, selects the given row and places it the
     * distance below the top, or higher where the rows above it or the view leave less room.
     */
    private void show(int selection, int distance) {
        int count;
        int screen = screen();
        if (screen == 0) {
            // The third argument tells whether any entry is marked for later, counted through the
            // later pseudo feed.
            Bookmark.rebuildVisible(App.viewMode, true, countRows(Bookmark.laterEntry) > 0);
            count = Bookmark.visibleCount;
        } else if (screen == 1) {
            rows = collectRows(openFeed);
            count = rows.length;
        } else {
            count = 1;
        }
        synchronized (canvas) {
            list.reset(false, count);
            // The selection is clamped to the rows; with no rows both bounds give 0.
            int s = Math.max(0, Math.min(selection, count - 1));
            list.selectedIndex = (short) s;
            list.setSelected(-1);
            short selected = list.selectedIndex;
            // The given row keeps its distance while the selection stays on screen, the rows below
            // it fill the space below and those above it the space above. The rows on screen load
            // first, so that the placeholder offsets that place it are real.
            distance = Math.min(distance, Math.max(0, list.viewHeight - list.offsets[selected + 1] + list.offsets[s]));
            for (int k = s + 1; k < count && list.offsets[k] - list.offsets[s] < list.viewHeight - distance; k++) {
                list.setSelected(k);
            }
            // When the rows below end early the distance grows so the content's end meets the
            // view's bottom: viewHeight 200 and 80 pixels from row s to the end give at least 120.
            distance = Math.max(distance, list.viewHeight - list.offsets[count] + list.offsets[s]);
            for (int k = s - 1; k >= 0 && list.offsets[s] - list.offsets[k + 1] < distance; k--) {
                list.setSelected(k);
            }
            // The selection is put back after the slot loads, so it ends on the chosen row
            // whatever those calls left.
            list.selectedIndex = selected;
            // Clamped at 0, so when the rows above are shorter than the distance the row sits
            // lower: offsets[s] = 30 with distance 100 gives scrollY 0 and the row 30 below the
            // top.
            list.scrollY = Math.max(0, list.offsets[s] - distance);
        }
        selectItem(list, true);
        canvas.repaint();
    }

    public final int loadSlot(ItemList l, int slot) {
        slotHeight = 0;
        int screen = screen();
        if (screen == 0) {
            Bookmark b = Bookmark.visibleItems[slot];
            // Kind 1 rows are folders, shown as a bold title; kind 2 rows are feeds with their
            // entry count.
            if (b.kind == 1) {
                slotHeight = addItem((byte) 1, new StringBuffer("<b>").append(b.title).append("</b>"), b.level, 0, null);
            } else {
                // Pseudo feeds (pageId -1) count their rows by scanning the index; real feeds ask
                // the index for their count.
                int count = b.pageId == -1 ? countRows(b) : index.countItems(b.pageId);
                StringBuffer text = new StringBuffer(b.title).append(" (").append(count).append(')');
                slotHeight = addItem((byte) 2, text, b.level, 0, null);
                // Views 1 and 2 list feeds outside their folders, so an italic folder path goes on
                // a second line, indented 12 and stacked under the title.
                if (b.pageId != -1 && (App.viewMode == 1 || App.viewMode == 2)) {
                    text = new StringBuffer("<i>").append(Bookmark.buildPathLabel(b)).append("</i>");
                    slotHeight = addItem((byte) 1, text, b.level + 12, slotHeight, null);
                }
            }
        } else {
            // Mode 1 builds a news row, mode 0 the article; visitRecord reads the record and
            // passes it to onDataReady, which sets slotHeight.
            int offset = screen == 1 ? rows[slot] : entryOf(article);
            index.visitRecord(screen == 1 ? (byte) 1 : (byte) 0, index.readInt(offset + index.recordIdOffset),
                    offset, 0, index.readInt(offset + index.keyOffset), index.isFlagSet(offset + index.unreadOffset),
                    index.isFlagSet(offset + index.markedOffset), false, this);
            // A record that added nothing still gets a "?" item, so the slot is never empty.
            if (slotHeight == 0) {
                slotHeight = addItem(screen == 1 ? (byte) 2 : (byte) 1, new StringBuffer("?"), 0, 0, null);
            }
        }
        return slotHeight;
    }

    /** Adds an item to the slot being loaded and returns the bottom of the slot. */
    private int addItem(byte type, StringBuffer markup, int x, int y, String highlight) {
        FormItem item = FormItem.obtain();
        item.flags = (byte) (type == 2 ? 1 : 0);
        item.init(type, markup, x, y, 1, highlight);
        list.addItem(item);
        // Returning the bottom lets calls chain: the first item is placed at y 0 and each later
        // one at the value the previous call returned.
        return y + item.height;
    }

    /**
     * Called back by RecordIndex.visitRecord. Mode 1 builds a news row, mode 0 the article and
     * mode 2 keeps the entry when subject or body holds the search word.
     */
    public final boolean onDataReady(byte mode, StringBuffer subject, int offset, int feedId,
                                     boolean unread, boolean marked, StringBuffer body) {
        lastSubject = subject.toString();
        if (mode == 2) {
            if (contains(subject, searchWord) || contains(body, searchWord)) {
                // The item id is kept instead of the byte offset, since offsets move when the
                // index changes; collectRows maps the ids back with entryOf.
                searchHits.addElement(new Integer(index.readInt(offset + index.recordOffset)));
            }
            return true;
        }
        if (mode == 1) {
            if (unread) {
                subject.insert(0, "<b>").append("</b>");
            }
            if (marked) {
                // The star is inserted in front of the bold tag, so it is not bold.
                subject.insert(0, "<co f=\"c00000\">*</co> ");
            }
            slotHeight = addItem((byte) 2, subject, 0, 0, null);
            int f;
            // The news of all feeds mixes feeds, so each row names its feed; a feed no longer in
            // the list gets no second line.
            if (App.viewMode == 3 && Bookmark.feeds != null && (f = Bookmark.indexOfPage((byte) 2, feedId)) != -1) {
                StringBuffer text = new StringBuffer("<i>").append(Bookmark.feeds[f].title).append("</i>");
                slotHeight = addItem((byte) 1, text, 12, slotHeight, null);
            }
            return true;
        }
        int y = addItem((byte) 1, subject.insert(0, "<l><b>").append("</b></l>"), 0, 0, null);
        int itemId = index.readInt(offset + index.recordOffset);
        if (RecordIndex.exists(itemId)) {
            // An article shows its subject as a heading, then the picture when a file exists for
            // the item, then the body, then its notes.
            y = addItem((byte) 1, new StringBuffer("<img s=\"").append(picture(itemId)).append("\">"), 0, y, null);
        }
        // The search word is highlighted only when the article was opened from the search results.
        y = addItem((byte) 1, body, 0, y, openFeed == Bookmark.searchResults ? searchWord : null);
        int[] cursor = {-1};
        String[] note;
        // loadEntry advances cursor[0] through the notes; the int 4 bytes past the cursor is the
        // item id the note belongs to.
        while ((note = index.loadEntry(cursor, true)) != null) {
            if (index.metaIndex.readInt(cursor[0] + 4) == itemId) {
                y = addItem((byte) 1, new StringBuffer("<i>Note: ").append(note[2]).append("</i>"), 0, y, null);
            }
        }
        slotHeight = y;
        return true;
    }

    private static boolean contains(StringBuffer text, String word) {
        // Case-insensitive; null text never matches, and word is set before TASK_SEARCH is queued.
        return text != null && text.toString().toLowerCase().indexOf(word.toLowerCase()) != -1;
    }

    /** Copies the item's picture into the "images" store, where FormItem markup finds it. */
    private String picture(int itemId) {
        Integer key = new Integer(itemId);
        String name = (String) pictures.get(key);
        if (name == null) {
            RecordStore rs = null;
            try {
                byte[] b = RecordIndex.readFileBytes(itemId);
                rs = RecordStore.openRecordStore("images", true);
                // Record names are "0" plus the record id; on failure the name stays null and is
                // not cached, so the next load tries again.
                name = "0" + rs.addRecord(b, 0, b.length);
                pictures.put(key, name);
            } catch (Exception e) {
                App.logError("I1: ", e);
            }
            try {
                rs.closeRecordStore();
            } catch (Exception e) {
            }
        }
        return name;
    }

    /** Byte offsets of the listed entries: a feed's range, or every entry a pseudo feed holds. */
    private int[] collectRows(Bookmark feed) {
        Vector found = new Vector();
        // Search results keep only the hits whose entries still exist and are not deleted.
        if (feed == Bookmark.searchResults && feed != null) {
            for (int i = 0; i < searchHits.size(); i++) {
                int offset = entryOf(((Integer) searchHits.elementAt(i)).intValue());
                if (offset != -1) {
                    found.addElement(new Integer(offset));
                }
            }
        } else if (feed != null && feed.pageId != -1) {
            int[] range = feedRange(feed);
            // A real feed's entries are contiguous: range [32, 80) with entrySize 16 gives offsets
            // 32, 48 and 64.
            for (int i = range[0]; i < range[1]; i += index.entrySize) {
                found.addElement(new Integer(i));
            }
        } else {
            for (int i = 0; i < index.dataSize; i += index.entrySize) {
                // Otherwise every live entry is scanned: a null feed lists them all, and a pseudo
                // feed lists those marked for later.
                if (!index.isFlagSet(i + index.flagOffset) && (feed == null || index.isFlagSet(i + index.markedOffset))) {
                    found.addElement(new Integer(i));
                }
            }
        }
        int[] result = new int[found.size()];
        for (int i = 0; i < result.length; i++) {
            result[i] = ((Integer) found.elementAt(i)).intValue();
        }
        return result;
    }

    private int countRows(Bookmark feed) {
        return feed == null ? 0 : collectRows(feed).length;
    }

    /** Byte offsets where the feed's entries start and end (node type 0). */
    private int[] feedRange(Bookmark feed) {
        // first is the key that sorts first in the index's order: 0 when keyType is 1 (oldest
        // first), Integer.MAX_VALUE when newest first.
        int first = index.keyType == 1 ? 0 : Integer.MAX_VALUE;
        int start = index.insertSimpleEntry(false, feed.pageId, false, false, first);
        // The feed's entries lie between the position for its own pageId and that for pageId + 1.
        return new int[] {start, index.insertSimpleEntry(false, feed.pageId + 1, false, false, first)};
    }

    /** The byte offset of the selected news row, or of the open article. */
    private int selectedEntry() {
        return screen() == 1 ? rows[list.selectedIndex] : entryOf(article);
    }

    /** The byte offset of the item's entry, or -1 when it is gone or deleted. */
    private int entryOf(int itemId) {
        int offset = index.findEntry(index.recordOffset, itemId, 2, false);
        // Deleted entries keep their slot with the flag set, so they count as gone.
        return offset != -1 && index.isFlagSet(offset + index.flagOffset) ? -1 : offset;
    }

    private Bookmark selectedFeed() {
        if (screen() == 0 && Bookmark.visibleCount > 0) {
            Bookmark b = Bookmark.visibleItems[list.selectedIndex];
            // Folder rows give null; on deeper screens the open feed is used.
            return b.kind == 2 ? b : null;
        }
        return screen() > 0 ? openFeed : null;
    }

    // ================================================================
    //  Selection and keys
    // ================================================================

    private boolean selectable(int slot) {
        int screen = screen();
        // Every news row opens; on the feed list only feeds (kind 2) do, and an article has
        // nothing to open.
        return screen == 1 || screen == 0 && Bookmark.visibleItems[slot].kind == 2;
    }

    public final int findSelectable(ItemList l, byte direction) {
        if (l != list) {
            return -1;
        }
        int i = l.selectedIndex;
        // Direction 0 searches from the current row down, then falls back upward: with row 5
        // selected and rows 5 to 9 all folders, rows 4, 3 and so on are tried.
        if (direction == 0) {
            for (int k = i; k < l.itemCount; k++) {
                if (selectable(k)) {
                    return k;
                }
            }
            direction = -1;
        }
        for (int k = i + direction; k >= 0 && k < l.itemCount; k += direction) {
            if (selectable(k)) {
                return k;
            }
        }
        return -1;
    }

    public final void selectItem(ItemList l, boolean done) {
        bar.showLeftArrow = depth > 0;
        // The right arrow shows only when the selected row can be opened.
        bar.showRightArrow = screen() < 2 && list.itemCount > 0 && selectable(list.selectedIndex);
        bar.refresh();
    }

    public final void scrollFinished(ItemList l, boolean done) {
        l.setSelected(-1);
        selectItem(l, done);
    }

    public final void handleKey(int key, int count) {
        // A message left highlighted by the last task is cleared by the next key, but not while a
        // task runs.
        if (!running && bar.highlighted) {
            // a key closes the message of the last task
            bar.setHighlighted(false);
            canvas.layout();
            canvas.repaint();
        }
        if (key == Canvas.LEFT) {
            back(count);
        } else if (key == Canvas.RIGHT) {
            open();
        } else if (key == Canvas.KEY_STAR) {
            fullScreen = !fullScreen;
            canvas.setFullScreenMode(fullScreen);
            // sizeChanged is called so the layout follows the new drawable size.
            canvas.sizeChanged(canvas.getWidth(), canvas.getHeight());
        } else if (screen() == 2 || list.itemCount == 0) {
            // an article scrolls by pages: 1 top, 7 bottom, 3 up, 9 down
            int bottom = list.contentHeight - list.viewHeight;
            // bottom is negative when the content is shorter than the view, and the clamp below
            // then keeps scrollY at 0.
            int y = key == Canvas.KEY_NUM1 ? 0 : key == Canvas.KEY_NUM7 ? bottom
                    : list.scrollY + (key == Canvas.KEY_NUM3 ? -list.viewHeight : list.viewHeight);
            list.scrollY = Math.max(0, Math.min(y, bottom));
            list.repaint();
        } else {
            // One page is as many rows as fit the view at the selected row's height, plus one:
            // viewHeight 200 and rows 30 high give 7.
            int page = 1 + list.viewHeight / (list.offsets[list.selectedIndex + 1] - list.offsets[list.selectedIndex]);
            int target = key == Canvas.KEY_NUM1 ? 0 : key == Canvas.KEY_NUM7 ? list.itemCount - 1
                    : list.selectedIndex + (key == Canvas.KEY_NUM3 ? -page : page);
            target = Math.max(0, Math.min(target, list.itemCount - 1));
            synchronized (canvas) {
                list.selectedIndex = (short) target;
                list.setSelected(-1);
                // The target row is scrolled to the top of the view.
                list.scrollY = list.offsets[list.selectedIndex];
            }
            selectItem(list, true);
            list.repaint();
        }
    }

    private void open() {
        int screen = screen();
        if (screen == 2 || list.itemCount == 0 || !selectable(list.selectedIndex)) {
            return;
        }
        int selection = list.selectedIndex;
        if (screen == 0) {
            openFeed = Bookmark.visibleItems[selection];
        } else {
            int offset = rows[selection];
            article = index.readInt(offset + index.recordOffset);
            // Opening an unread article marks it read.
            if (index.isFlagSet(offset + index.unreadOffset)) {
                index.toggleFlag(offset, index.unreadOffset);
            }
        }
        // The row is saved at the current level before depth grows, so back can restore it.
        backSelection[depth++] = selection;
        show(0, 0);
        // loading the article's slot kept its subject
        path.addLine(screen == 0 ? openFeed.title : lastSubject);
        canvas.repaint();
    }

    private void back(int levels) {
        if (levels > depth) {
            levels = depth;
        }
        if (levels <= 0) {
            return;
        }
        depth -= levels;
        path.removeLines(levels);
        int selection = backSelection[depth];
        // Back on the feed list, the visible list is rebuilt and the feed is found again by
        // pageId, since its row may have moved; pseudo feeds keep the saved row.
        if (screen() == 0 && openFeed.pageId != -1) {
            Bookmark.rebuildVisible(App.viewMode, true, countRows(Bookmark.laterEntry) > 0);
            selection = Bookmark.indexOfPage((byte) 4, openFeed.pageId);
        } else if (screen() == 1) {
            // the article's row, wherever a task has moved it
            rows = collectRows(openFeed);
            for (int i = 0; i < rows.length; i++) {
                if (index.readInt(rows[i] + index.recordOffset) == article) {
                    // The last match wins.
                    selection = i;
                }
            }
        }
        // Passing viewHeight puts the row as low as show allows, which is a full row above the
        // bottom at most.
        show(selection, list.viewHeight);
    }

    // ================================================================
    //  Commands
    // ================================================================

    public final void commandAction(Command c, Displayable d) {
        // OK, Cancel and list picks come only from the dialogs, which dialogAction handles.
        if (c == okCmd || c == cancelCmd || c == List.SELECT_COMMAND) {
            dialogAction(c, d);
            return;
        }
        int screen = screen();
        // Taken before any branch changes the screen.
        Bookmark feed = selectedFeed();
        if (c == exitCmd) {
            exit();
        } else if (c == stopCmd) {
            running = false;
        } else if (c == updateCmd) {
            queue(TASK_UPDATE);
        } else if (c == searchCmd) {
            searchBox = textBox("Search", searchBox);
        } else if (c == noteCmd && screen > 0 && list.itemCount > 0) {
            noteBox = textBox("Add note", noteBox);
        } else if (c == readCmd) {
            if (screen > 0 && list.itemCount > 0) {
                index.toggleFlag(selectedEntry(), index.unreadOffset);
                index.save();
                show(list.selectedIndex, distance());
            } else if (feed != null && feed.pageId != -1 && App.indexView != 3) {
                int[] range = feedRange(feed);
                index.applyOps(this, index.countItems(feed.pageId) > 0 ? (short) 1 : (short) 2,
                        range[0] / index.entrySize, range[1] / index.entrySize, 0);
                show(list.selectedIndex, distance());
            }
        } else if (c == laterCmd && screen > 0 && list.itemCount > 0) {
            int offset = selectedEntry();
            int i = offset / index.entrySize;
            // One entry, i to i + 1: op 8 when it is already marked and op 4 when it is not.
            index.applyOps(this, index.isFlagSet(offset + index.markedOffset) ? (short) 8 : (short) 4, i, i + 1, -1);
            show(list.selectedIndex, distance());
        } else if (c == deleteCmd) {
            queue(TASK_DELETE);
        } else if (c == addFeedCmd) {
            queue(TASK_CATALOG);
        } else if (c == removeFeedCmd && feed != null && feed.pageId != -1) {
            removing = feed;
            removeList = ask("Remove " + feed.title + "?", new String[] {"Remove", "Cancel"});
        } else if (c == settingsCmd) {
            showSettings();
        } else if (c == resetCmd) {
            resetList = ask("Reset", new String[] {"Clear news and feeds", "Clear everything", "Cancel"});
        }
    }

    private void dialogAction(Command c, Displayable d) {
        alert = null;
        try {
            dialogDone(c, d);
        } finally {
            if (alert != null) {
                App.display.setCurrent(alert, canvas);
            } else {
                App.display.setCurrent(canvas);
            }
        }
    }

    private void dialogDone(Command c, Displayable d) {
        boolean ok = c == okCmd || c == List.SELECT_COMMAND;
        if (!ok) {
            if (d == catalogList) {
                // Cancelling the catalog drops the items it offered.
                Bookmark.removeEntry((byte) 8, 0, true);
            }
            return;
        }
        if (d == searchBox) {
            String word = searchBox.getString().trim();
            if (word.length() == 0) {
                message("Enter a word to search for");
            } else {
                searchWord = word;
                queue(TASK_SEARCH);
            }
        } else if (d == noteBox && screen() > 0 && list.itemCount > 0) {
            // Saves the note text as a record for the selected entry; notes show under the
            // article.
            index.commitRecord(true, selectedEntry(), -1, (byte) 1, null, (byte) 0,
                    noteBox.getString());
            index.save();
            show(list.selectedIndex, distance());
        } else if (d == settingsForm) {
            saveSettings();
        } else if (d == catalogList) {
            addFeed(catalogList.getSelectedIndex());
        } else if (d == removeList && removeList.getSelectedIndex() == 0) {
            queue(TASK_REMOVE);
        } else if (d == resetList && resetList.getSelectedIndex() < 2) {
            boolean all = resetList.getSelectedIndex() == 1;
            if (all) {
                // the settings go back to their defaults, and resetAll makes the index for them
                App.viewMode = 0;
                App.indexView = 0;
                App.oldestFirst = false;
            }
            RecordIndex.resetAll(this, all);
            if (all) {
                App.loadPrefs();
                LayoutCanvas.applyTheme();
            }
            // Back to the start screen, since the lists have been cleared.
            home();
        }
    }

    private TextBox textBox(String title, TextBox box) {
        // Each box is made once and reused, and its text is cleared for each use.
        if (box == null) {
            box = new TextBox(title, "", 256, TextField.ANY);
            box.addCommand(okCmd);
            box.addCommand(cancelCmd);
            box.setCommandListener(this);
        }
        box.setString("");
        App.display.setCurrent(box);
        return box;
    }

    private List ask(String title, String[] choices) {
        // Implicit lists report a pick as List.SELECT_COMMAND, so only Cancel is added.
        List l = new List(title, List.IMPLICIT, choices, null);
        l.addCommand(cancelCmd);
        l.setCommandListener(this);
        App.display.setCurrent(l);
        return l;
    }

    /** Shown when the dialog closes. */
    private void message(String text) {
        alert = new Alert("FreeNews", text, null, AlertType.INFO);
    }

    /** Back to the start screen, as after a start. */
    private void home() {
        depth = 0;
        openFeed = null;
        path.removeLines(-1);
        path.addLine(rootTitle());
        show(0, 0);
    }

    private void exit() {
        running = false;
        // The start-screen row is the current row at depth 0, otherwise the row opened from; the
        // scroll distance is kept only at depth 0.
        Bookmark.selection = (byte) (depth == 0 ? list.selectedIndex : backSelection[0]);
        Bookmark.savedScrollY = depth == 0 ? distance() : 0;
        // running is cleared first so the worker's loops stop; everything is saved before the
        // timer, stores and midlet end.
        Bookmark.saveRecords((byte) 2);
        index.save();
        App.savePrefs();
        App.cleanupPending = true;
        App.timer.cancel();
        App.closeAll();
        midlet.exit();
    }

    // ================================================================
    //  Settings
    // ================================================================

    private static final String[] THEMES = {"Light", "Dark", "Blue", "Orange", "Green"};
    private static final String[] SIZES = {"Small", "Medium", "Large"};
    private static final String[] STYLES = {"Bullet", "Dot", "Dash"};
    private static final String[] VIEWS = {"Folders", "Top folders, feeds A-Z", "All feeds A-Z", "All news by date"};

    private void showSettings() {
        settingsForm = new Form("Settings");
        choice("Theme", THEMES, App.theme);
        choice("Text size", SIZES, App.textSize);
        choice("List style", STYLES, App.listStyle);
        // View numbers 0 to 3 follow the order of VIEWS.
        choice("View", VIEWS, App.viewMode);
        ChoiceGroup options = new ChoiceGroup("Options", ChoiceGroup.MULTIPLE, new String[] {"Page scroll", "Oldest first"}, null);
        options.setSelectedIndex(0, App.pageScroll);
        options.setSelectedIndex(1, App.oldestFirst);
        settingsForm.append(options);
        settingsForm.addCommand(okCmd);
        settingsForm.addCommand(cancelCmd);
        settingsForm.setCommandListener(this);
        App.display.setCurrent(settingsForm);
    }

    private void choice(String label, String[] values, int selected) {
        ChoiceGroup group = new ChoiceGroup(label, ChoiceGroup.EXCLUSIVE, values, null);
        group.setSelectedIndex(selected, true);
        settingsForm.append(group);
    }

    private int chosen(int item) {
        // Items are read by position, in the order showSettings appended them: 0 theme, 1 text
        // size, 2 list style, 3 view, 4 options.
        return ((ChoiceGroup) settingsForm.get(item)).getSelectedIndex();
    }

    private void saveSettings() {
        App.theme = chosen(0);
        App.textSize = chosen(1);
        App.listStyle = chosen(2);
        int view = chosen(3);
        ChoiceGroup options = (ChoiceGroup) settingsForm.get(4);
        App.pageScroll = options.isSelected(0);
        App.oldestFirst = options.isSelected(1);
        App.setFonts();
        LayoutCanvas.applyTheme();
        boolean byDate = view == 3;
        // Example: an index built by feed (node type 0) with view 3 chosen is stale and is
        // rebuilt; switching among views 0 to 2 with the same order is not, so indexView changes
        // at once.
        stale = byDate != (index.nodeType == 1) || App.oldestFirst != (index.keyType == 1);
        if (!stale) {
            App.indexView = view;
        }
        App.viewMode = (byte) view;
        App.savePrefs();
        // Bookmark record 1 holds viewMode, so it is saved here.
        Bookmark.saveRecords((byte) 1);
        if (stale) {
            queue(TASK_REBUILD);
        }
        home();
    }

    // ================================================================
    //  Worker
    // ================================================================

    private void queue(int task) {
        synchronized (lock) {
            pendingTasks.addElement(new Integer(task));
            // Wakes the worker if it waits for a task.
            lock.notifyAll();
        }
    }

    public final void run() {
        while (true) {
            Object task;
            synchronized (lock) {
                while (pendingTasks.isEmpty()) {
                    try {
                        lock.wait();
                    } catch (InterruptedException e) {
                    }
                }
                task = pendingTasks.elementAt(0);
                pendingTasks.removeElementAt(0);
            }
            if (!(task instanceof Integer)) {
                // the placeholder queued by FreeNews.exit
                return;
            }
            runTask(((Integer) task).intValue());
        }
    }

    private void runTask(int task) {
        // A task started from a dialog first brings the canvas back and waits up to 2000 ms on
        // repaintLock before it draws progress.
        if (App.display.getCurrent() != canvas) {
            synchronized (App.repaintLock) {
                App.display.setCurrent(canvas);
                try {
                    App.repaintLock.wait(2000);
                } catch (InterruptedException e) {
                }
            }
        }
        running = true;
        // Cleared so only errors of this task are reported.
        App.errorText = null;
        String result = null;
        bar.label = task == TASK_UPDATE ? "Updating" : task == TASK_SEARCH ? "Searching" : task == TASK_REBUILD ? "Sorting" : App.loadingText;
        bar.percent = 0;
        bar.setHighlighted(true);
        canvas.layout();
        canvas.repaint();
        try {
            if (task == TASK_UPDATE) {
                update();
            } else if (task == TASK_SEARCH) {
                search();
            } else if (task == TASK_DELETE || task == TASK_REMOVE) {
                result = delete(task == TASK_REMOVE);
            } else if (task == TASK_CATALOG) {
                catalog();
            } else if (task == TASK_REBUILD) {
                // The view is applied before the rebuild, and rebuildMode 1 while op 0x80 runs
                // makes the save write a fresh store.
                App.indexView = App.viewMode;
                App.rebuildMode = 1;
                index.applyOps(this, (short) 0x80, 0, 0, 0);
                App.rebuildMode = 0;
            }
        } catch (Exception e) {
            App.logError("T" + task + ": ", e);
        }
        // Ends the stripes animation that updateProgress starts when the total is unknown.
        if (stripes != null) {
            stripes.cancel();
            stripes = null;
        }
        running = false;
        if (App.errorText != null) {
            result = App.errorText;
        }
        // A result keeps the bar highlighted with that text until the next key.
        if (result != null) {
            bar.label = result;
        } else {
            bar.setHighlighted(false);
        }
        canvas.layout();
        // A task may remove the open feed, so the view returns to the start screen.
        if (depth > 0 && openFeed != null && openFeed.pageId != -1 && Bookmark.indexOfPage((byte) 2, openFeed.pageId) == -1) {
            home();
        } else if (screen() == 2 && selectedEntry() == -1) {
            // the open article was deleted
            back(1);
        } else {
            show(list.selectedIndex, distance());
        }
    }

    public final void updateProgress(int max, int done) {
        // An unknown total starts one stripes task that repaints every 100 ms instead of a
        // percentage.
        if (max <= 0) {
            if (stripes == null) {
                stripes = new RepaintTask((byte) 1, bar, status);
                App.timer.schedule(stripes, 0, 100);
            }
            return;
        }
        // long keeps done * 100 from overflowing; 3 of 8 gives 37.
        long percent = (long) done * 100 / max;
        bar.percent = (byte) (percent < 0 ? 0 : percent > 100 ? 100 : percent);
        bar.refresh();
    }

    private InputStream download(String what) throws Exception {
        String server = midlet.getAppProperty("FreeNews-Server");
        HttpConnection connection = (HttpConnection) Connector.open(server + what);
        // getLength gives -1 when the length is unknown.
        contentLength = (int) connection.getLength();
        if (connection.getResponseCode() != HttpConnection.HTTP_OK) {
            throw new Exception("HTTP " + connection.getResponseCode());
        }
        return connection.openInputStream();
    }

    /** Opens a gzip XML document and reads its wrapper's start tag. */
    private XmlPullParser openXml(String what) throws Exception {
        XmlPullParser parser = new XmlPullParser(new GzipReader(download(what), 32768), -1);
        // Events are skipped up to the first start tag, event 2.
        while (parser.nextEvent() != 2) {
        }
        return parser;
    }

    private void update() throws Exception {
        RepaintTask blink = new RepaintTask((byte) 6, null, list);
        RepaintTask repaint = new RepaintTask((byte) 5, null, list);
        App.timer.schedule(blink, 0, 500);
        App.timer.schedule(repaint, 0, 1000);
        try {
            // The folders are downloaded only when no bookmarks exist yet.
            if (Bookmark.bookmarks == null || Bookmark.bookmarks.length == 0) {
                XmlPullParser parser = openXml("categories");
                Bookmark.parseCategories(this, 1, parser, -1, null, contentLength);
            }
            Bookmark[] feeds = Bookmark.feeds;
            for (int i = 0; feeds != null && i < feeds.length && running; i++) {
                // Progress counts feeds, not news items.
                updateProgress(feeds.length, i);
                fetchNews(feeds[i]);
            }
        } finally {
            blink.cancel();
            repaint.cancel();
            Bookmark.lastUpdate = System.currentTimeMillis();
            Bookmark.saveRecords((byte) 1);
            Bookmark.saveRecords((byte) 2);
            index.save();
        }
    }

    private void fetchNews(Bookmark feed) throws Exception {
        // feed.order is the newest date seen, so the server sends only newer news; the loop below
        // raises it.
        DataInputStream in = new DataInputStream(download("news?feed=" + feed.pageId + "&since=" + feed.order));
        try {
            // Each item is an int id, an int date, a short-length record and an int-length
            // picture, which may be empty.
            int count = in.readShort();
            for (int i = 0; i < count && running; i++) {
                int itemId = in.readInt();
                int date = in.readInt();
                byte[] record = new byte[in.readShort()];
                in.readFully(record);
                byte[] picture = new byte[in.readInt()];
                in.readFully(picture);
                int recordId;
                // The lock is held over open and add so the store cannot be closed in between.
                synchronized (App.storeLock) {
                    App.openStore();
                    try {
                        recordId = App.dataStore.addRecord(record, 0, record.length);
                    } catch (RecordStoreFullException e) {
                        // When the store is full the oldest news is evicted, given the time in
                        // seconds, and the add is tried once more; a second failure ends the
                        // update.
                        index.evictOldest(App.dataStore, (int) (System.currentTimeMillis() / 1000));
                        recordId = App.dataStore.addRecord(record, 0, record.length);
                    }
                }
                // New entries go in unread.
                index.insertEntry(false, feed.pageId, true, false, date, itemId, recordId);
                if (picture.length > 0) {
                    RecordIndex.writeFileBytes(itemId, picture, picture.length);
                }
                if (date > feed.order) {
                    feed.order = date;
                }
            }
        } finally {
            in.close();
        }
    }

    private void search() {
        searchHits = new Vector();
        int size = index.dataSize;
        for (int i = 0; i < size && running; i += index.entrySize) {
            if (!index.isFlagSet(i + index.flagOffset)) {
                // Mode 2 records each match in searchHits through onDataReady.
                index.visitRecord((byte) 2, index.readInt(i + index.recordIdOffset), i, 0, 0, false, false, false, this);
            }
            updateProgress(size, i);
        }
        // Makes the search results pseudo feed and returns to the start screen, where it appears.
        Bookmark.setSearchResults(searchWord);
        home();
    }

    /** Delete read news of the selected feed or of all feeds, or (remove) all news of a feed. */
    private String delete(boolean remove) {
        removedCount = 0;
        Bookmark feed = remove ? removing : selectedFeed();
        if (feed != null && feed.pageId != -1 && App.indexView != 3) {
            // In a feed-grouped index only the feed's range is touched: op 0x10 removes all its
            // news and 0x20 deletes the read ones; otherwise read news is deleted everywhere.
            int[] range = feedRange(feed);
            index.applyOps(this, remove ? (short) 0x10 : (short) 0x20, range[0] / index.entrySize, range[1] / index.entrySize, 0);
        } else if (!remove) {
            index.applyOps(this, (short) (0x20 | 0x200), 0, 0, 0);
        }
        // Op 0x40 runs after every delete or removal.
        index.applyOps(this, (short) 0x40, 0, 0, 0);
        if (remove && feed != null) {
            // The bookmark goes only after its news is gone, and is saved at once.
            Bookmark.removeEntry((byte) 2, feed.index, false);
            Bookmark.saveRecords((byte) 2);
            return "Removed " + feed.title;
        }
        return "Deleted " + (-removedCount) + " items";
    }

    private void catalog() throws Exception {
        Bookmark.removeEntry((byte) 8, 0, true);
        XmlPullParser parser = openXml("catalog");
        Bookmark.parseCategories(this, 4, parser, -1, null, contentLength);
        Bookmark[] items = Bookmark.pendingItems;
        // Stop or an empty catalog leaves no list to show.
        if (items == null || !running) {
            return;
        }
        catalogList = new List("Add feed", List.IMPLICIT);
        for (int i = 0; i < items.length; i++) {
            catalogList.append(items[i].title + " (" + items[i].description + ")", null);
        }
        catalogList.addCommand(cancelCmd);
        catalogList.setCommandListener(this);
        App.display.setCurrent(catalogList);
    }

    /** Inserts a catalog feed after the feeds of the folder that holds the selected row. */
    private void addFeed(int choice) {
        // Read before removeEntry clears the pending items.
        Bookmark item = Bookmark.pendingItems[choice];
        Bookmark.removeEntry((byte) 8, 0, true);
        if (Bookmark.bookmarks == null || Bookmark.bookmarks.length == 0) {
            message("Update first to get the folders");
            return;
        }
        if (Bookmark.feeds != null && Bookmark.indexOfPage((byte) 2, item.pageId) != -1) {
            message(item.title + " is already there");
            return;
        }
        int folder = 0;
        if (screen() == 0 && Bookmark.visibleCount > 0) {
            Bookmark b = Bookmark.visibleItems[list.selectedIndex];
            // A folder row gives its own index, a real feed its parent folder, and a pseudo feed
            // folder 0.
            folder = b.kind == 1 ? b.index : b.pageId != -1 ? b.parentIndex : 0;
        } else if (openFeed != null && openFeed.pageId != -1) {
            folder = openFeed.parentIndex;
        }
        // feeds follow the order of their folders, so the new one goes after every feed of the
        // folders up to this one
        int position = 0;
        // Example: feeds in folders 0, 0, 1 and 2 with folder 1 chosen give position 3, after the
        // folder 1 feed.
        while (Bookmark.feeds != null && position < Bookmark.feeds.length && Bookmark.feeds[position].parentIndex <= folder) {
            position++;
        }
        Bookmark.insertEntry((byte) 2, item.pageId, folder, item.title, item.description, (byte) 1, position);
        Bookmark.saveRecords((byte) 2);
        show(list.selectedIndex, distance());
    }
}
