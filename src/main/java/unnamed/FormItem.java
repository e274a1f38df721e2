package unnamed;

import java.util.Hashtable;
import java.util.Vector;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Graphics;

public final class FormItem {

    // ================================================================
    //  Fields
    // ================================================================
    public short left;
    public int top;
    public short width;
    public int height;
    public ItemList form;
    public byte type;
    public byte flags;
    public StringBuffer text = null;
    public ImageHolder firstRun = null;
    public ImageHolder lastRun = null;
    public int firstLineHeight = 0;
    public byte padding = 2;
    public byte margin = 4;
    public static byte baseOffset = 0;
    public static byte lineSpacing = 0;
    public boolean link;
    public Object data;
    public static char[] scratch = new char[256];
    public static int focusBg = 16311847;
    public static int selectedColor = 0;
    public static int borderColor = 0;
    // Object pool for reuse of released items.
    public static FormItem pool = null;
    public static FormItem poolTail = null;
    public FormItem nextPooled = null;
    private static Hashtable fontCache = new Hashtable();
    public boolean active = false;
    public boolean highlighted = false;
    public String label = null;
    public char[] labelChars = null;
    public volatile byte percent = 0;
    public volatile boolean showLeftArrow = false;
    public volatile boolean showRightArrow = false;
    public static final Font labelFont = Font.getFont(Font.FACE_PROPORTIONAL, Font.STYLE_PLAIN, Font.SIZE_SMALL);
    public static final int rowHeight = FormItem.labelFont.getHeight() + 4;
    public boolean scrolling = false;
    public int scrollOffset = 0;
    public int stripeColorA;
    public int stripeColorB;
    public static int labelColor = 0;
    public static int progressBg = 13158600;
    public static int frameColor = 0;
    public static int progressFill = 16711680;
    public static int progressEmpty = 16777215;
    public static int arrowColor = 0;
    public static int arrowShade = 148;
    public Vector lines = null;
    public int[] lineWidths = null;
    public int[] lineStarts = null;
    public static int listTextColor = 0;
    public static int separatorColor = 0;
    public static int listBg = 16711422;
    public static int stripeStep = 50;

    // ================================================================
    //  Object pooling
    // ================================================================

    public static final FormItem obtain() {
        FormItem item = null;
        synchronized (scratch) {
            if (pool != null) {
                item = pool;
                pool = item.nextPooled;
                if (pool == null) poolTail = null;
            }
            if (item == null) {
                item = new FormItem();
            } else {
                item.flags = 0;
                item.firstLineHeight = 0;
            }
        }
        return item;
    }

    public final void release(boolean usePool) {
        // Recycle the linked list of runs
        ImageHolder r = firstRun;
        lastRun = null;
        firstRun = null;
        while (r != null) {
            ImageHolder next = r.next;
            r.recycle();
            r = next;
        }

        if (text != null) {
            text = null;
            if (App.debugMode && !App.cleanupPending) {
                System.gc();
                Thread.yield();
            }
        }

        if (usePool) {
            synchronized (scratch) {
                if (pool == null) {
                    nextPooled = null;
                    poolTail = this;
                    pool = this;
                } else {
                    poolTail.nextPooled = this;
                    nextPooled = null;
                    poolTail = this;
                }
                form = null;
                data = null;
            }
        }
    }

    // ================================================================
    //  Initialisation
    // ================================================================

    public final void init(byte type, StringBuffer markupText, int x, int y, int wrapWidth, String highlightWord) {
        this.type = type;
        if (type == 3 || type == 4) {
            left = 0;
            this.top = 0;
            this.width = LayoutCanvas.screenWidth;
            if (type == 3) {
                if (this.label == null) {
                    this.label = App.loadingText;
                    labelChars = new char[4];
                }
                this.height = 8;
            } else {
                if (lines == null) {
                    lines = new Vector();
                    lineWidths = new int[10];
                    lineStarts = new int[10];
                }
                this.height = App.bodyFont.getHeight() + 4;
            }
            return;
        } else {
            this.left = (short) x;
            this.top = y;
            this.link = (type == 2);
        }

        // Apply highlight markup if a search word is given
        if (highlightWord != null) {
            int len = markupText.length();
            int wordLen = highlightWord.length();
            boolean inTag = false;
            char firstChar = Character.toLowerCase(highlightWord.charAt(0));
            char[] buf = new char[wordLen];
            String prefix = "<color f=\"000000\" b=\"ffff00\">";
            String suffix = "</color>";
            int prefixLen = prefix.length();
            int suffixLen = suffix.length();

            for (int i = 0; i < len; i++) {
                char c = markupText.charAt(i);
                if (c == '<') {
                    inTag = true;
                } else if (c == '>') {
                    inTag = false;
                } else if (!inTag && len - i >= wordLen && Character.toLowerCase(c) == firstChar) {
                    markupText.getChars(i, i + wordLen, buf, 0);
                    String candidate = new String(buf);
                    if (candidate.regionMatches(true, 0, highlightWord, 0, wordLen)) {
                        markupText.insert(i, prefix);
                        markupText.insert(i + prefixLen + wordLen, suffix);
                        i += prefixLen + wordLen + suffixLen - 1;
                        len += prefixLen + suffixLen;
                    }
                }
            }
        }

        // Use an empty buffer when no text is given
        this.text = (markupText == null) ? new StringBuffer(1) : markupText;

        // Parse entities, strip control characters, and substitute special codes
        if (markupText != null) {
            int len = this.text.length();
            for (int i = 0; i < len; i++) {
                char c = this.text.charAt(i);
                if (c == '\r' || c == '\n' || c == '\t') {
                    this.text.deleteCharAt(i);
                    i--;
                    len--;
                } else if (c == '&' && len - i > 3) {
                    char c1 = this.text.charAt(i + 1);
                    char c2 = this.text.charAt(i + 2);
                    char c3 = this.text.charAt(i + 3);
                    if (c1 == 'a' && c2 == 'm' && c3 == 'p' && len - i > 4 && this.text.charAt(i + 4) == ';') {
                        this.flags = (byte) (this.flags | 2);
                        this.text.setCharAt(i, '\u0001');
                        this.text.deleteCharAt(i + 4);
                        this.text.deleteCharAt(i + 3);
                        this.text.deleteCharAt(i + 2);
                        this.text.deleteCharAt(i + 1);
                        len -= 4;
                    } else if ((c1 == 'l' || c1 == 'g') && c2 == 't' && c3 == ';') {
                        this.flags = (byte) (this.flags | 2);
                        this.text.setCharAt(i, c1 == 'l' ? '\u0002' : '\u0003');
                        this.text.deleteCharAt(i + 3);
                        this.text.deleteCharAt(i + 2);
                        this.text.deleteCharAt(i + 1);
                        len -= 3;
                    }
                }
            }
        }

        // Prepend bullet-list prefix text depending on list style
        if ((this.flags & 1) > 0) {
            if (wrapWidth == 2) {
                this.text.insert(0, App.prefixOrdered);
            } else if (App.listStyle == 0) {
                if (wrapWidth == 1) {
                    this.text.insert(0, App.prefixBullet);
                } else {
                    this.text.insert(0, App.prefixDefault);
                }
            } else if (wrapWidth == 1 && App.listStyle == 1) {
                this.text.insert(0, App.prefixDot);
            } else if (wrapWidth == 1 && App.listStyle == 2) {
                this.text.insert(0, App.prefixDash);
            }
        }

        firstLineHeight = 0;
        parseMarkup();
        layoutLines(-1);
    }

    // ================================================================
    //  Input handling
    // ================================================================

    public final int clamp(int val) {
        if (val > firstLineHeight) return firstLineHeight;
        return val;
    }

    public final void handleKey(int keyCode) {
        int action = form.owner.getGameAction(keyCode);
        switch (action) {
            case Canvas.UP:
            case Canvas.DOWN:
                if (form != null) {
                    boolean direction = (action == Canvas.DOWN);
                    int result = form.moveFocus(direction, -1, false);
                    if (result == 1 && type == 2) {
                        form.owner.controller.selectItem(form, true);
                    }
                    return;
                }
                break;
            case Canvas.FIRE:
                if (form != null) {
                    form.owner.controller.handleKey(Canvas.RIGHT, 0);
                }
                break;
            default:
                break;
        }
    }

    public final void handlePointer(int x, int y) {
        if (type == 3) {
            if (!active && form != null) {
                if (x < width >> 1) {
                    form.owner.controller.handleKey(Canvas.LEFT, 1);
                } else {
                    form.owner.controller.handleKey(Canvas.RIGHT, 0);
                }
                return;
            }
        } else if (type == 4) {
            if (form != null) {
                int segX = left;
                int segCount = lines.size() - 1;
                int levels = lines.size();
                for (int i = 0; i < segCount && (x < segX || x > segX + lineWidths[i] + 2); i++) {
                    segX += lineWidths[i] + 2;
                    levels--;
                }
                form.owner.controller.handleKey(Canvas.LEFT, levels);
                return;
            }
        } else if (type == 2 || (this.flags & 16) > 0) {
            if (form != null) {
                int moved = form.moveFocus(true, y, false);
                if (moved == 1) {
                    form.owner.controller.selectItem(form, true);
                }
                if (x - left > 24) {
                    try { Thread.sleep(100L); } catch (Exception e) {}
                    form.owner.controller.handleKey(Canvas.RIGHT, 0);
                }
            }
        }
    }

    // ================================================================
    //  Markup parsing
    // ================================================================

    private int readAttribute(int startPos, char attrName, StringBuffer outVal) {
        int start = startPos;
        int i = text.length() - 1;
        char c = text.charAt(start);
        while (start != i && (c != attrName || text.charAt(start + 1) != '=') && c != '>') {
            start++;
            c = text.charAt(start);
        }
        if (start != i && c == attrName && c != '>') {
            start += 3;
            char inner = text.charAt(start);
            while (start != i && inner != '\"') {
                start++;
                outVal.append(inner);
                inner = text.charAt(start);
            }
            return start - startPos;
        }
        return 0;
    }

    private final void parseMarkup() {
        int styleFlags = 0;
        int fontStyleFlags = 0;
        int baseSize = Font.SIZE_SMALL;
        int foreground = -1;
        int background = -1;
        int spanColor = -1;
        byte align = 0;
        int lineBreaks = 0;
        int runStart = -1;

        if (App.textSize == 1) {
            baseSize = Font.SIZE_MEDIUM;
        } else if (App.textSize == 2) {
            baseSize = Font.SIZE_LARGE;
        }

        int restoredSize = baseSize;
        int currentSize = baseSize;
        int length = text.length();
        int lastCharIndex = length - 1;
        int pos = 0;

        while (pos < length) {
            char tagChar = text.charAt(pos);
            if (runStart == -1 && tagChar != '<') {
                runStart = pos; // a run starts here, so a last char alone is flushed too
            }

            // Flush accumulated text run when encountering a new tag or end-of-text
            if ((tagChar == '<' || pos == lastCharIndex) && runStart != -1) {
                ImageHolder node = ImageHolder.loadImage(null);
                node.start = (short) runStart;
                node.end = (short) pos;
                if (pos == lastCharIndex) node.end = (short) (node.end + 1);
                node.font = (Font) fontCache.get(new Integer(fontStyleFlags | currentSize));
                if (node.font == null) {
                    node.font = Font.getFont(Font.FACE_PROPORTIONAL, fontStyleFlags, currentSize);
                    fontCache.put(new Integer(fontStyleFlags | currentSize), node.font);
                }
                node.height = (short) node.font.getHeight();
                node.lineBreaks = (short) lineBreaks;
                node.foreground = foreground;
                node.background = background;
                node.spanColor = spanColor;
                node.align = align;
                if (firstRun == null) {
                    lastRun = node;
                    firstRun = node;
                } else {
                    lastRun.next = node;
                    node.prev = lastRun;
                    lastRun = node;
                }
                fontStyleFlags = 0;
                currentSize = restoredSize;
                lineBreaks = 0;
                runStart = -1;
            }

            // Parse HTML-like tags
            if (tagChar == '<' && pos != lastCharIndex) {
                char t = text.charAt(++pos);
                char u = (pos < lastCharIndex) ? text.charAt(pos + 1) : '\0';

                if (t == '/') {
                    // Closing tag
                    t = text.charAt(++pos);
                    u = (pos < lastCharIndex) ? text.charAt(pos + 1) : '\0';
                    switch (t) {
                        case 'b':
                            styleFlags &= ~Font.STYLE_BOLD; break;
                        case 'c':
                            if (u == 'o') { background = -1; foreground = -1; }
                            else { align &= ~1; }
                            break;
                        case 'i':
                            if (u != 'm') styleFlags &= ~Font.STYLE_ITALIC;
                            break;
                        case 'l':
                        case 'm':
                            baseSize = restoredSize; break;
                        case 'r':
                            align &= ~2; break;
                        case 's':
                            if (u == 'p') baseSize = restoredSize;
                            else spanColor = -1;
                            break;
                        case 'u':
                            styleFlags &= ~Font.STYLE_UNDERLINED; break;
                        default:
                            break;
                    }
                } else {
                    // Opening tag
                    switch (t) {
                        case 'b':
                            if (u != 'r') styleFlags |= Font.STYLE_BOLD;
                            else lineBreaks++;
                            break;
                        case 'c':
                            if (u == 'o') {
                                StringBuffer attrBuf = new StringBuffer(8);
                                int afterFg = pos + readAttribute(pos, 'f', attrBuf);
                                if (attrBuf.length() != 0) {
                                    foreground = (attrBuf.charAt(0) == 'g') ? -2 : Integer.parseInt(attrBuf.toString(), 16);
                                }
                                attrBuf = new StringBuffer(8);
                                pos = afterFg + readAttribute(afterFg, 'b', attrBuf);
                                if (attrBuf.length() != 0) background = Integer.parseInt(attrBuf.toString(), 16);
                            } else {
                                align |= 1;
                            }
                            break;
                        case 'i':
                            if (u == 'm') {
                                StringBuffer srcBuf = new StringBuffer(16);
                                pos += readAttribute(pos, 's', srcBuf);
                                if (srcBuf.length() != 0) {
                                    ImageHolder imgNode = ImageHolder.loadImage(srcBuf.toString());
                                    imgNode.start = 0;
                                    imgNode.end = 0;
                                    imgNode.font = null;
                                    imgNode.lineBreaks = (short) lineBreaks;
                                    imgNode.foreground = foreground;
                                    imgNode.background = background;
                                    imgNode.spanColor = spanColor;
                                    imgNode.align = align;
                                    if (firstRun == null) {
                                        lastRun = imgNode;
                                        firstRun = imgNode;
                                    } else {
                                        lastRun.next = imgNode;
                                        imgNode.prev = lastRun;
                                        lastRun = imgNode;
                                    }
                                    lineBreaks = 0;
                                }
                            } else {
                                styleFlags |= Font.STYLE_ITALIC;
                            }
                            break;
                        case 'l':
                            baseSize = Font.SIZE_LARGE; break;
                        case 'm':
                            baseSize = Font.SIZE_MEDIUM; break;
                        case 'r':
                            align |= 2; break;
                        case 's':
                            if (u == 'p') {
                                StringBuffer bgBuf = new StringBuffer(8);
                                pos += readAttribute(pos, 'b', bgBuf);
                                int len = bgBuf.length();
                                if (len != 0) {
                                    if (bgBuf.charAt(0) == 'g' && len == 1) spanColor = -2;
                                    else if (bgBuf.charAt(0) == 'b' && len == 1) spanColor = -3;
                                    else spanColor = Integer.parseInt(bgBuf.toString(), 16);
                                }
                            } else {
                                baseSize = Font.SIZE_SMALL;
                            }
                            break;
                        case 'u':
                            styleFlags |= Font.STYLE_UNDERLINED; break;
                        default:
                            break;
                    }
                }
                // closing tags too, as the flush before the tag reset the font
                fontStyleFlags = styleFlags;
                currentSize = baseSize;
                while (t != '>' && pos < lastCharIndex) {
                    t = text.charAt(++pos);
                }
                runStart = pos + 1;
            }
            pos++;
        }
    }

    // ================================================================
    //  Line layout
    // ================================================================

    private final void layoutLines(int forcedLineHeight) {
        int availableWidth = LayoutCanvas.screenWidth - left - (margin << 1);
        int lineHeight = 0;
        int lineY = top;
        int wordWidth = 0;
        int rowWidth = 0;
        width = 0;
        int xPos = 0;

        if (forcedLineHeight != -1) {
            lineHeight = forcedLineHeight;
        }

        ImageHolder run;
        ImageHolder current = run = firstRun;
        while (current != null) {
            current.lastSpace = -1;

            // Line breaks before this run
            while (current.lineBreaks > 0) {
                if (current.align > 0) {
                    alignRun(current, lineHeight, lineY, availableWidth, xPos);
                }
                lineY += lineHeight;
                current.lineBreaks = (short) (current.lineBreaks - 1);
                xPos = rowWidth;
            }

            // Grow the line height to the tallest run
            if (current.height > lineHeight && forcedLineHeight == -1) {
                lineHeight = current.height;
                if (firstLineHeight == 0) firstLineHeight = lineHeight;
            }

            current.lineY = lineY;
            current.lineX = (short) xPos;

            if (current.image != null) {
                rowWidth = current.image.getWidth();
                xPos += rowWidth;
            } else {
                short end = current.end;
                Font currentFont = current.font;
                int charIndex;

                for (charIndex = current.start; charIndex < end && xPos < availableWidth; charIndex++) {
                    char c = text.charAt(charIndex);
                    xPos += currentFont.charWidth(c);
                    if (c == ' ') {
                        current.lastSpace = (short) charIndex;
                        wordWidth = xPos;
                    }
                }

                // Wrap at a word boundary unless wrapping is disabled
                if (xPos >= availableWidth && (flags & 4) == 0) {
                    if (charIndex > 0 && text.charAt(charIndex - 1) != ' ') {
                        if (current.lastSpace != -1) {
                            charIndex = current.lastSpace + 1;
                            xPos = wordWidth;
                        } else if (current.lineX - left > 0 && run.end > 0 &&
                                   text.charAt(run.end - 1) != ' ' && run.lastSpace != -1) {
                            ImageHolder tail = splitRun(run, run.lastSpace + 1);
                            current = tail;
                            tail.lineBreaks = (short) (tail.lineBreaks + 1);
                            continue;
                        }
                    }
                    splitRun(current, charIndex);
                    if (xPos > width) {
                        width = (short) (xPos + (margin << 1));
                    }
                    alignRun(current, lineHeight, lineY, availableWidth, xPos);
                    current.width = (short) (xPos - (current.lineX - left));
                    xPos = rowWidth;
                    lineY += lineHeight;
                } else if (xPos > width) {
                    width = (short) xPos;
                }
            }

            current.lineHeight = lineHeight;
            if (current.width == 0) {
                current.width = (short) (xPos - (current.lineX - left));
            }
            run = current;
            current = current.next;
        }

        // Align the final run
        if (firstRun != lastRun && forcedLineHeight == -1 || run != null && run.align != 0) {
            alignRun(run, lineHeight, lineY, availableWidth, xPos);
        }

        int totalWidth = xPos + (margin << 1);
        if (totalWidth > width) {
            width = (short) totalWidth;
        }
        height = lineY - top + lineHeight + (padding << 1);
    }

    private static void alignRun(ImageHolder run, int lineHeight, int lineY,
                                 int availableWidth, int xCursor) {
        short offset = 0;
        if ((run.align & 1) > 0) {      // centre
            offset = (short) ((availableWidth - xCursor) >> 1);
        } else if ((run.align & 2) > 0) { // right
            offset = (short) (availableWidth - xCursor);
        }

        ImageHolder r = run;
        do {
            if (r.image == null) {
                short imgH = r.height;
                if (imgH < lineHeight) {
                    r.yOffset = lineHeight - imgH - 1;
                }
            } else {
                r.yOffset = ((lineHeight - r.image.getHeight()) >> 1) - 1;
                if (r.yOffset < 0) r.yOffset = 0;
            }
            r.lineHeight = lineHeight;
            r.lineX += offset;
        } while ((r = r.prev) != null && r.lineY == lineY);
    }

    private static ImageHolder splitRun(ImageHolder run, int splitAfter) {
        ImageHolder newRun = ImageHolder.loadImage(null);
        newRun.start = (short) splitAfter;
        newRun.end = run.end;
        newRun.font = run.font;
        newRun.height = run.height;
        newRun.lineBreaks = 0;
        newRun.foreground = run.foreground;
        newRun.background = run.background;
        newRun.spanColor = run.spanColor;
        newRun.align = run.align;
        newRun.prev = run;
        newRun.next = run.next;
        if (newRun.next != null) newRun.next.prev = newRun;
        run.next = newRun;
        run.end = (short) splitAfter;
        return newRun;
    }

    // ================================================================
    //  Rendering
    // ================================================================

    public final void paint(Graphics g, int scrollOffset, boolean isFocused) {
        int currentColor = -1;
        try {
            // Type-specific painting
            if (type == 3) {
                paintProgress(g);
            } else if (type == 4) {
                paintLines(g);
            } else if (type == 2 || isFocused) {
                if (isFocused) {
                    // Focus indicator rectangle
                    if (form.owner.focusedSection == form) {
                        g.setColor(focusBg);
                    } else {
                        g.setColor(8421504);
                    }
                    g.fillRect(1, top + scrollOffset + 1, width - 2, height - 2);

                    if (type == 2) {
                        g.setColor(borderColor);
                        g.drawRect(0, top + scrollOffset, width - 1, height - 1);
                    }
                    currentColor = selectedColor;
                }
            }

            int clipY = g.getClipY();
            int clipH = clipY + g.getClipHeight();
            int highlightTop = -1;
            boolean hasEntities = (flags & 2) > 0;

            // Iterate runs and paint text and images
            ImageHolder run = firstRun;
            while (run != null) {
                int runY = run.lineY;
                short runX = run.lineX;
                int runHeight = run.lineHeight;
                short runWidth = run.width;
                short start = run.start;
                short end = run.end;
                Font font = run.font;

                if (run.spanColor != -1 && highlightTop == -1) {
                    byte pad = 0;
                    if (runY > 0) {
                        pad = padding;
                    }
                    highlightTop = runY + pad;
                }

                // Skip lines above the clip region
                if (runY + runHeight + scrollOffset < clipY) {
                    run = run.next;
                    continue;
                }
                if (runY + scrollOffset > clipH) break;

                // Draw background/highlight rectangle
                if (!isFocused) {
                    if (run.background != -1) {
                        g.setColor(run.background);
                        g.fillRect(runX + margin, runY + padding + scrollOffset,
                                   runWidth, run.height);
                    } else if (run.spanColor != -1) {
                        int rectColor;
                        if (run.spanColor == -2) rectColor = ItemList.highlightColor;
                        else if (run.spanColor == -3) rectColor = ItemList.backgroundColor;
                        else if (run.spanColor == -4) rectColor = 3097969;
                        else rectColor = run.spanColor;

                        g.setColor(rectColor);
                        g.fillRect(runX, highlightTop + scrollOffset,
                                   width - runX,
                                   runHeight + (padding << 1) + (runY - highlightTop));
                        highlightTop = runY + runHeight + padding;
                    }
                }
                if (highlightTop != -1 && run.spanColor == -1) highlightTop = -1;

                // Determine text colour
                if (currentColor == -1 && run.foreground > -1) {
                    g.setColor(run.foreground);
                } else if (currentColor != -1 && run.foreground != -2) {
                    g.setColor(currentColor);
                } else if (run.foreground == -2) {
                    g.setColor(ItemList.highlightColor);
                } else if (ItemList.textColor != -1) {
                    g.setColor(ItemList.textColor);
                }

                int tx = runX + margin + lineSpacing;
                int ty = runY + run.yOffset + scrollOffset + padding + baseOffset;

                if (run.image != null) {
                    g.drawImage(run.image, tx, ty, Graphics.TOP | Graphics.LEFT);
                } else {
                    int charCount = end - start;
                    if (charCount > 0) {
                        g.setFont(font);
                        text.getChars(start, end, scratch, 0);
                        if (hasEntities) {
                            for (int j = 0; j < charCount; j++) {
                                if (scratch[j] == '\u0001') scratch[j] = '&';
                                else if (scratch[j] == '\u0002') scratch[j] = '<';
                                else if (scratch[j] == '\u0003') scratch[j] = '>';
                            }
                        }
                        g.drawChars(scratch, 0, charCount, tx, ty, Graphics.TOP | Graphics.LEFT);
                        g.setFont(Font.getDefaultFont());
                    }
                }
                run = run.next;
            }

            // Draw a frame around the item
            if ((flags & 8) > 0) {
                g.setColor(separatorColor);
                g.drawLine(0, 0, width, 0);
                g.drawLine(0, height - 1, width, height - 1);
                g.drawLine(0, 0, 0, height);
                g.drawLine(width - 1, 0, width - 1, height - 1);
            }
        } catch (Exception e) {}
    }

    // ================================================================
    //  Progress bar
    // ================================================================

    public final void setHighlighted(boolean highlighted) {
        this.highlighted = highlighted;
        if (form != null) {
            form.contentHeight = 8;
            if (this.highlighted) {
                form.contentHeight += rowHeight * 3;
            }
        }
    }

    public final void refresh() {
        if (active != highlighted) return;
        if (!active) {
            form.owner.repaint(form.left + left + 1,
                                          form.top + top + 1,
                                          width - 2, height - 2);
        } else {
            int y = (rowHeight >> 1) + rowHeight;
            form.owner.repaint(form.left + left + 12,
                                          form.top + top + y,
                                          width - 24, rowHeight);
        }
    }

    private final void paintProgress(Graphics g) {
        if (active != highlighted) {
            active = highlighted;
            height = 8;
            if (active) height += rowHeight * 3;
            percent = 0;
        }

        boolean fullRepaint = (g.getClipHeight() == height);

        if (fullRepaint) {
            // Background
            g.setColor(progressBg);
            g.fillRect(left + 1, top + 1, width - 2, height - 2);
            // Border
            g.setColor(frameColor);
            g.drawRect(left, top, width - 1, height - 1);
        }

        if (!active && !scrolling) {
            // Draw scroll arrows
            int centerX = (width - 16 - 24) >> 1;
            int arrowY = top + height - 6 - 1;

            if (showLeftArrow) {
                int x = left + centerX + 1;
                int r = (arrowColor & 0xff0000) >> 16;
                int g_ = (arrowColor & 0xff00) >> 8;
                int b = arrowColor & 0xff;
                g.setColor(r + arrowShade, g_ + arrowShade, b + arrowShade);
                g.drawLine(x, arrowY + 2, x, arrowY + 3);
                x++;
                g.setColor(r + arrowShade - (arrowShade >> 1),
                          g_ + arrowShade - (arrowShade >> 1),
                          b + arrowShade - (arrowShade >> 1));
                g.drawLine(x, arrowY + 2, x, arrowY + 3);
                x += 2;
                g.setColor(r + arrowShade - (arrowShade >> 1) + (arrowShade >> 1),
                          g_ + arrowShade - (arrowShade >> 1) + (arrowShade >> 1),
                          b + arrowShade - (arrowShade >> 1) + (arrowShade >> 1));
                g.drawLine(x, arrowY + 1, x, arrowY + 4);
                g.setColor((arrowColor & 0xff0000) >> 16,
                          (arrowColor & 0xff00) >> 8,
                          arrowColor & 0xff);
                g.fillRect(x - 1, arrowY + 2, 2, 2);
                x++;
                g.fillRect(x, arrowY + 1, 2, 4);
            }

            if (showRightArrow) {
                int x = left + centerX + 8 + 24 + 6;
                int r = (arrowColor & 0xff0000) >> 16;
                int g_ = (arrowColor & 0xff00) >> 8;
                int b = arrowColor & 0xff;
                g.setColor(r + arrowShade, g_ + arrowShade, b + arrowShade);
                g.drawLine(x, arrowY + 2, x, arrowY + 3);
                x--;
                g.setColor(r + arrowShade - (arrowShade >> 1),
                          g_ + arrowShade - (arrowShade >> 1),
                          b + arrowShade - (arrowShade >> 1));
                g.drawLine(x, arrowY + 2, x, arrowY + 3);
                x -= 2;
                g.setColor(r + arrowShade - (arrowShade >> 1) + (arrowShade >> 1),
                          g_ + arrowShade - (arrowShade >> 1) + (arrowShade >> 1),
                          b + arrowShade - (arrowShade >> 1) + (arrowShade >> 1));
                g.drawLine(x, arrowY + 1, x, arrowY + 4);
                g.setColor((arrowColor & 0xff0000) >> 16,
                          (arrowColor & 0xff00) >> 8,
                          arrowColor & 0xff);
                g.fillRect(x, arrowY + 2, 2, 2);
                x -= 2;
                g.fillRect(x, arrowY + 1, 2, 4);
            }
        } else {
            g.setFont(labelFont);
            int halfRow = rowHeight >> 1;
            int barY = halfRow + rowHeight;

            // Draw label text
            if (fullRepaint) {
                int labelX = (width - labelFont.stringWidth(label)) >> 1;
                g.setColor(labelColor);
                g.drawString(label, left + labelX, top + halfRow, Graphics.TOP | Graphics.LEFT);
            }

            if (scrolling) {
                int clipH = rowHeight;
                int clipX = 12;
                if (!active) {
                    barY = 1;
                    clipX = 1;
                    clipH = height - 2;
                }

                g.setClip(left + clipX, top + barY, width - (clipX << 1), clipH);

                int startX = left + clipX - (scrollOffset % 6) - 10;
                int topY = top + barY;
                int bottomY = top + barY + clipH;
                int rightX = width - clipX;

                if (scrollOffset % 6 == 0) {
                    boolean wasFill = (stripeColorA == progressFill);
                    stripeColorA = wasFill ? progressEmpty : progressFill;
                    stripeColorB = wasFill ? progressFill : progressEmpty;
                }

                g.setColor(stripeColorA);
                for (int x = startX - 6; x < rightX; x += 12) {
                    for (int i = 5; i != 0; i--) {
                        g.drawLine(x + i, bottomY, x + 6 + i, topY);
                    }
                }

                g.setColor(stripeColorB);
                for (int x = startX; x < rightX; x += 12) {
                    for (int i = 5; i != 0; i--) {
                        g.drawLine(x + i, bottomY, x + 6 + i, topY);
                    }
                }

                scrollOffset--;
            } else {
                // Build percentage text
                int chLen;
                if (percent < 10) {
                    labelChars[0] = (char) (percent % 10 + 48);
                    chLen = 1;
                } else if (percent >= 10 && percent < 100) {
                    labelChars[0] = (char) (percent / 10 + 48);
                    labelChars[1] = (char) (percent % 10 + 48);
                    chLen = 2;
                } else {
                    labelChars[0] = '1';
                    labelChars[1] = '0';
                    labelChars[2] = '0';
                    chLen = 3;
                }
                labelChars[chLen++] = '%';

                int textX = (width - labelFont.charsWidth(labelChars, 0, chLen)) >> 1;
                int fillWidth = ((width - 24) * percent) / 100;

                g.setColor(progressFill);
                g.fillRect(left + 12, top + barY, fillWidth, rowHeight);
                g.setColor(progressEmpty);
                g.fillRect(left + 12 + fillWidth, top + barY, width - 24 - fillWidth, rowHeight);

                g.setColor(labelColor);
                g.drawChars(labelChars, 0, chLen, left + textX, top + barY + 2, Graphics.TOP | Graphics.LEFT);
            }

            g.setFont(Font.getDefaultFont());
        }
    }

    // ================================================================
    //  Line-of-text management
    // ================================================================

    public final void addLine(String line) {
        if (line.indexOf('<') != -1) {
            int len = line.length();
            StringBuffer sb = new StringBuffer(len);
            boolean inTag = false;
            for (int i = 0; i < len; i++) {
                char c = line.charAt(i);
                if (c == '<') inTag = true;
                else if (c == '>') inTag = false;
                else if (!inTag) sb.append(c);
            }
            line = sb.toString();
        }
        lines.addElement(line);
        layoutColumns();
    }

    public final boolean removeLines(int count) {
        if (lines.size() > 0) {
            if (count != -1) {
                for (int i = 0; i < count && lines.size() >= 1; i++) {
                    lines.removeElementAt(lines.size() - 1);
                }
            } else {
                lines.removeAllElements();
            }
            layoutColumns();
            return true;
        }
        return false;
    }

    // ================================================================
    //  Column layout
    // ================================================================

    private final void layoutColumns() {
        int colCount = lines.size();
        int doneCount = 0;
        if (colCount == 0) return;

        int colWidth = (width - 4 * colCount) / colCount;
        if (colCount == 1) colWidth += 6;

        // Reset widths and start positions
        for (int i = 0; i < colCount; i++) {
            lineWidths[i] = 0;
            lineStarts[i] = 0;
        }

        while (doneCount < colCount) {
            int slack = 0;

            for (int i = 0; i < colCount; i++) {
                if (lineStarts[i] == -1) continue;

                String lineText = (String) lines.elementAt(i);
                int currentWidth = lineWidths[i];
                int textLen = lineText.length();
                int start = lineStarts[i];

                for (; currentWidth < colWidth && start < textLen; start++) {
                    currentWidth += App.bodyFont.charWidth(lineText.charAt(start));
                }

                if (currentWidth >= colWidth) {
                    start--;
                    lineWidths[i] = colWidth;
                    lineStarts[i] = start;
                } else {
                    lineWidths[i] = currentWidth + 6;
                    lineStarts[i] = -1;
                    slack += (colWidth - currentWidth - 6);
                    doneCount++;
                }
            }

            if (slack > 0 && colCount > doneCount) {
                int bonus = slack / (colCount - doneCount);
                if (slack > 0) {
                    colWidth += bonus;
                    continue;
                }
            }
            if (slack > 0) {
                lineWidths[colCount - 1] += slack;
            }
            break;
        }
    }

    private final void paintLines(Graphics g) {
        int currentX = left - 1;
        int paddingLeft = 0;

        g.setFont(App.bodyFont);
        int colCount = lines.size();

        // Gradient start color
        int r = (listBg & 0xff0000) >> 16;
        int gr = (listBg & 0xff00) >> 8;
        int b = listBg & 0xff;

        r -= stripeStep * (colCount - 0 - 1);
        if (r < 0) r = 0;
        else if (r > 255) r = 255;
        gr -= stripeStep * (colCount - 0 - 1);
        if (gr < 0) gr = 0;
        else if (gr > 255) gr = 255;
        b -= stripeStep * (colCount - 0 - 1);
        if (b < 0) b = 0;
        else if (b > 255) b = 255;

        for (int i = 0; i < colCount; i++) {
            String text = (String) lines.elementAt(i);
            int cellWidth = lineWidths[i] + 2;

            g.setColor(separatorColor);
            g.drawLine(currentX - paddingLeft, top, currentX + cellWidth, top);
            g.drawLine(currentX - paddingLeft, top + height - 1, currentX + cellWidth, top + height - 1);

            g.setColor(r, gr, b);
            g.fillRect(currentX - paddingLeft, top + 1,
                       currentX + cellWidth - currentX + paddingLeft, height - 2);

            // Lighten the colour for the next column
            r += stripeStep;
            if (r < 0) r = 0;
            else if (r > 255) r = 255;
            gr += stripeStep;
            if (gr < 0) gr = 0;
            else if (gr > 255) gr = 255;
            b += stripeStep;
            if (b < 0) b = 0;
            else if (b > 255) b = 255;

            g.setColor(separatorColor);
            int textX = currentX;
            if (i == 0) {
                g.drawLine(currentX, top, currentX, top + height);
                textX += 4;
            } else {
                textX = currentX - 2;
            }

            if (i == colCount - 1) {
                g.drawLine(currentX + cellWidth, top, currentX + cellWidth, top + height - 1);
            }

            g.setColor(listTextColor);

            if (lineStarts[i] != -1) {
                g.drawSubstring(text, 0, lineStarts[i], textX, top + 2, Graphics.TOP | Graphics.LEFT);
            } else {
                g.drawString(text, textX, top + 2, Graphics.TOP | Graphics.LEFT);
            }

            currentX += cellWidth + 4 + 4;
            paddingLeft = 8;
        }

        g.setFont(Font.getDefaultFont());
    }
}
