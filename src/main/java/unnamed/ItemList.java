/*
 * Holds a vertically scrolling list of form items grouped into slots, tracks which slot is
 * selected, and paints the visible part with a scrollbar. Slot i spans content rows offsets[i] to
 * offsets[i+1]. In lazy mode (flag 0x2), reset fills the offsets with 10-pixel placeholders.
 * ensureLoaded then asks the owner's controller to fill a slot, routing the resulting addItem
 * calls into loadingIndex, and corrects the offsets to the real height. paint, moveFocus and
 * setSelected all load slots on demand, and flag 32 caps the loaded items by evicting one end of
 * the loaded range. Pointer input drives the scrollbar and hit-tests items.
 */
package unnamed;

import javax.microedition.lcdui.Graphics;
import javax.microedition.lcdui.Image;

public final class ItemList {
    public short left;
    public short top;
    public short width;
    public int viewHeight;
    public int contentHeight;
    public byte flags = 0;
    public boolean enabled = true;
    public boolean dirty = false;
    public short offset;
    public Image icon;
    public LayoutCanvas owner = null;
    private Object[] slots = null; // each slot: null or FormItem[]
    public short itemCount = 0;
    /**
     * Slot boundaries in content pixels; offsets[itemCount] is the bottom of the last slot, which
     * is why this array keeps one more entry than slots.
     */
    public int[] offsets = null;
    /**
     * Total FormItems held by loaded slots, compared against maxItems when flag 32 is set.
     */
    private short loadedCount = 0;
    public short selectedIndex = 0;
    /**
     * Screen y of the thumb drag in progress, or -1 when none is active; pointerDragged,
     * pointerReleased and paint all branch on the -1.
     */
    public short dragY = -1;
    /**
     * Slot that addItem fills in lazy mode; ensureLoaded sets it just before calling the
     * controller's loadSlot.
     */
    private short loadingIndex = 0;
    /**
     * Lowest and highest loaded slot index, -1 until a slot loads; ensureLoaded widens this range
     * and eviction narrows it.
     */
    private short min = -1;
    private short max = -1;
    public ItemList next = null;
    public int scrollY = 0;
    /**
     * Set by reset when the position is kept, and applied once to scrollY by paint after it loads
     * a slot.
     */
    private int scrollCorrection = 0;

    public static short maxItems;
    public static int initialScroll = 0;
    public static int backgroundColor = 13487565;
    public static int shadowColor = 13487565;
    public static int highlightColor = 14474460;//0xdcdcdc
    public static int selectionColor = 8355711;//0x7f7f7f
    public static int borderColor = 0;
    public static int textColor = 0;

    public ItemList(int flags) {
        this.left = this.top = 0;
        this.flags = (byte) flags;

        // Lazy lists get their arrays from reset(…, count) instead; other lists start with room
        // for four slots and grow in addItem.
        if ((this.flags & 0x2) != 0x2) {
            this.slots = new Object[4];
            this.offsets = new int[5];
        }
    }

    public final void setActive(boolean active) {
        if (this.owner == null) {
            this.enabled = active;
        } else {
            // Under the owner's monitor the position and height are zeroed as well, so repaint
            // covers no area until the list is laid out again.
            synchronized (this.owner) {
                this.enabled = active;
                this.top = 0;
                this.viewHeight = 0;
            }
        }

    }

    /**
     * In lazy mode the item joins slot loadingIndex and neither offsets nor itemCount change,
     * because ensureLoaded fixes the layout from loadSlot's returned height. Otherwise it opens a
     * new slot at itemCount whose span comes from item.top and item.height.
     */
    public final void addItem(FormItem item) {
        int count = 0;
        short slot;
        if ((this.flags & 2) > 0) {
            slot = this.loadingIndex;
        } else {
            // Grows to exactly one more slot, so each addition past the fourth copies both arrays.
            if (this.itemCount + 1 > this.slots.length) {
                Object[] grownSlots = new Object[this.itemCount + 1];
                System.arraycopy(this.slots, 0, grownSlots, 0, this.itemCount);
                this.slots = grownSlots;
                int[] grownOffsets = new int[this.itemCount + 2];
                System.arraycopy(this.offsets, 0, grownOffsets, 0, this.itemCount);
                this.offsets = grownOffsets;
            }

            slot = this.itemCount;
        }

        // A slot can hold several items; each further add to the same slot copies its array one
        // element longer.
        if (this.slots[slot] == null) {
            this.slots[slot] = new FormItem[1];
        } else {
            count = ((FormItem[]) this.slots[slot]).length;
            FormItem[] grown = new FormItem[count + 1];
            System.arraycopy(this.slots[slot], 0, grown, 0, count);
            this.slots[slot] = grown;
        }

        ((FormItem[]) this.slots[slot])[count] = item;
        if ((this.flags & 2) != 2) {
            int itemTop = item.top;
            int itemHeight = item.height;
            this.offsets[slot] = itemTop;
            this.offsets[slot + 1] = itemTop + itemHeight;
            // contentHeight ends as the larger of the running height sum and this item's bottom
            // edge; e.g. a 20-pixel item at top 100 after 30 pixels of items gives max(50, 120) =
            // 120.
            this.contentHeight += itemHeight;
            if (itemTop + itemHeight > this.contentHeight) {
                this.contentHeight = itemTop + itemHeight;
            }

            ++this.itemCount;
        }

        item.form = this;
    }

    /**
     * count -2 only releases the loaded items and keeps selection, scroll and slot count; -1
     * empties the list but keeps the arrays; a positive count in lazy mode lays out that many
     * placeholder slots; any other value starts a fresh one-slot pair of arrays.
     */
    public final void reset(boolean keepPosition, int count) {
        if (count != -2) {
            if (keepPosition && this.offsets != null) {
                // Example: selected slot 3 at offset 120 with scrollY 100 gives 120 - 100 - 30 =
                // -10, the gap between the slot's scrolled position and its 10-pixel placeholder
                // top.
                this.scrollCorrection = this.offsets[this.selectedIndex] - this.scrollY - this.selectedIndex * 10;
            } else
                this.scrollCorrection = 0;

            this.selectedIndex = 0;
            this.scrollY = 0;
            this.contentHeight = 0;
            this.offset = 0;
            this.loadingIndex = 0;
        }

        this.loadedCount = 0;

        // Every item is released before its slot is cleared; loadedCount was zeroed above to
        // match.
        for (int slot = this.itemCount - 1; slot >= 0; --slot) {
            FormItem[] items;
            if ((items = (FormItem[]) this.slots[slot]) != null) {
                int length = items.length;

                for (int k = 0; k < length; ++k) {
                    items[k].release(true);
                    items[k] = null;
                }
            }

            this.slots[slot] = null;
        }

        if (count == -2) {
            return;
        }

        this.itemCount = 0;
        if (count != -1) {
            if ((this.flags & 2) > 0 && count > 0) {
                this.itemCount = (short) count;
                if (this.slots == null || count > this.slots.length) {
                    this.slots = new Object[count];
                    this.offsets = new int[count + 1];
                }

                // placeholder layout: every slot 10 pixels high until loaded
                int position = 0;

                // For count 3 this writes 0, 10, 20, 30, so contentHeight becomes 30.
                for (int k = 0; k <= count; ++k) {
                    this.offsets[k] = position;
                    position += 10;
                }

                this.contentHeight = this.offsets[count];
                return;
            }

            this.slots = new Object[1];
            this.offsets = new int[2];
        }
    }

    /**
     * When the content overflows, presses within 10 pixels of the right edge hit the scrollbar;
     * elsewhere they are hit-tested against item rectangles.
     */
    public final void pointerPressed(int x, int y) {
        this.owner.keyReleased(0);

        // press on the scrollbar at the right edge
        if (this.contentHeight > this.viewHeight && x >= this.left + this.width - 4 - 6) {
            int ratio;
            int thumbY;
            // Permille keeps this in integers: scrollY 50, contentHeight 300 and viewHeight 100
            // give ratio 250 and thumbY 250 * 75 / 1000 = 18 on a 75-pixel track for a 24-pixel
            // thumb.
            if ((thumbY = (ratio = this.scrollY * 1000 / (this.contentHeight - this.viewHeight)) * (this.viewHeight - 24 - 1) / 1000) > this.viewHeight - 24 - 1) {
                thumbY = this.viewHeight - 24 - 1;
            }

            // More than 8 pixels above or below the thumb schedules a one-shot RepaintTask of kind
            // 2 or 3; on or near the thumb a drag starts instead.
            if (y < thumbY - 8) {
                this.owner.repeatTask = new RepaintTask((byte) 2, null, this);
            } else if (y > thumbY + 24 + 8) {
                this.owner.repeatTask = new RepaintTask((byte) 3, null, this);
            } else {
                this.dragY = (short) y;
            }

            if (this.owner.repeatTask != null) {
                App.timer.schedule(this.owner.repeatTask, 0L);
            }
        } else {
            for (int i = 0; i < itemCount; i++) {
                if (slots[i] == null)
                    continue;
                FormItem[] list = (FormItem[]) this.slots[i];
                for (int j = 0; j < list.length; j++) {

                    FormItem it = list[j];

                    int top;
                    // Lazy-mode item tops are relative to their slot, so the slot offset is added.
                    if ((this.flags & 2) > 0) {
                        top = offsets[i] + it.top - this.scrollY;
                    } else
                        top = it.top - this.scrollY;

                    if (x < it.left || x > it.left + it.width || y < top || y > top + it.height)
                        continue;

                    it.handlePointer(x - this.left, i);
                    // This break leaves only the current slot's items, so later slots are still
                    // tested.
                    break;
                }
            }
        }
    }

    /**
     * Acts only during a thumb drag begun in pointerPressed.
     */
    public final void pointerDragged(int y) {
        if (this.dragY != -1) {
            this.dragY = (short) y;

            if ((this.flags & 0x2) == 0 || this.itemCount == 1) {
                // Maps the finger into content so the thumb centre (12 is half the 24-pixel thumb)
                // follows it, then clamps to the scrollable range.
                this.scrollY = this.contentHeight * (y - 12) / this.viewHeight;
                if (this.scrollY < 0) {
                    this.scrollY = 0;
                } else if (this.scrollY > this.contentHeight - this.viewHeight) {
                    this.scrollY = this.contentHeight - this.viewHeight;
                }
            } else {
                // Lazy lists jump by slot: 50 slots, viewHeight 200 and y 100 select slot 25
                // unless findSelectable offers an index, and the view then scrolls to that slot's
                // top.
                this.selectedIndex = (short) (this.itemCount * y / this.viewHeight);
                short target;
                if ((target = (short) this.owner.controller.findSelectable(this, (byte) 0)) != -1) {
                    this.selectedIndex = target;
                } else if (this.selectedIndex >= this.itemCount) {
                    this.selectedIndex = (short) (this.itemCount - 1);
                } else if (this.selectedIndex < 0) {
                    this.selectedIndex = 0;
                }
                this.scrollY = this.offsets[this.selectedIndex];

            }

            // One repeating RepaintTask of kind 4 runs every 500 ms for the rest of the drag.
            if (this.owner.repeatTask == null) {
                this.owner.repeatTask = new RepaintTask((byte) 4, null, this);
                App.timer.schedule(this.owner.repeatTask, 0L, 500L);
            }
        }

    }

    /**
     * Ends a drag by notifying the controller, clearing dragY and repainting so the thumb loses
     * its drag colour.
     */
    public final void pointerReleased() {
        this.owner.keyReleased(0);
        if (this.dragY != -1) {
            this.owner.controller.scrollFinished(this, true);
            this.dragY = -1;
            this.repaint();
        }

    }

    public final void repaint() {
        this.owner.repaint(this.left, this.top, this.width, this.viewHeight);
    }

    /**
     * Makes this list the owner's focused section, clamps the requested index (or the current one
     * for -1) into range and loads that slot. When the item there is not a link, it takes
     * findSelectable's choice instead.
     */
    public final void setSelected(int index) {
        this.owner.focusedSection = this;
        int requested;
        if (index != -1) {
            requested = index;

        } else
            requested = this.selectedIndex;
        if (this.itemCount > 0) {
            int target;
            if ((target = requested) >= this.itemCount) {
                target = this.itemCount - 1;
            } else if (target < 0) {
                target = 0;
            }

            if (this.slots[target] == null) {

                this.ensureLoaded(target);
            }

            FormItem item;
            if (!((item = this.getItem(target)) != null && item.link)) {
                if ((requested = this.owner.controller.findSelectable(this, (byte) 0)) != -1) {
                    if (requested != target && this.slots[target] == null) {
                        this.ensureLoaded(target);
                    }

                    target = requested;
                }
            }
            if (this.slots[target] == null) {
                this.ensureLoaded(target);
            }

            this.selectedIndex = (short) target;


        } else {
            this.selectedIndex = 0;
        }
    }

    /**
     * Returns 1 when the selection moved and 0 otherwise, or, with measureOnly, the scroll needed
     * to show the target slot. An explicit index jumps there without the page scroll at the end.
     * Index -1 steps by findSelectable or by one slot, then scrolls.
     */
    public final int moveFocus(boolean forward, int index, boolean measureOnly) {
        int result = 0;
        int scrollDelta = 0;
        boolean freeScroll = (this.flags & 64) > 0;

        FormItem currentItem;
        // An unloaded current slot is loaded through setSelected; if it still yields no item
        // nothing moves.
        if ((currentItem = this.getItem(this.selectedIndex)) == null) {
            this.setSelected(this.selectedIndex);
            if ((currentItem = this.getItem(this.selectedIndex)) == null) {
                return 0;
            }
        }

        short oldindex = this.selectedIndex;

        if (this.itemCount != 0 && currentItem.link) {
            int nextIndex = this.selectedIndex;
            if (index != -1) {
                nextIndex = index;
            } else {
                int found;
                if ((found = this.owner.controller.findSelectable(this, (byte) (forward ? 1 : -1))) != -1) {
                    nextIndex = found;
                } else if (forward) {
                    if (++nextIndex >= this.itemCount) {
                        nextIndex = this.itemCount - 1;
                    }
                } else if (--nextIndex < 0) {
                    nextIndex = 0;
                }
            }

            FormItem nextItem;
            if (this.slots[nextIndex] == null) {
                this.ensureLoaded(nextIndex);
            }

            nextItem = this.getItem(nextIndex);
            // Top and bottom of the target slot relative to the view; the delta is negative when
            // moving back above the view and positive when moving forward past its bottom.
            int itemTop = this.offsets[nextIndex] - this.scrollY;
            int itemBottom = itemTop + (this.offsets[nextIndex + 1] - this.offsets[nextIndex]);
            if (!forward && itemTop < 0) {
                scrollDelta = itemTop;
            } else if (forward && itemBottom >= this.viewHeight) {
                scrollDelta = itemBottom - this.viewHeight;
            }
            // paint calls this with forward set and the current selection to learn how far to
            // scroll so the selected slot's bottom is visible.
            if (measureOnly) {
                return scrollDelta;
            }

            boolean changed = this.selectedIndex != nextIndex;
            if (nextItem.link) {
                this.selectedIndex = (short) nextIndex;
                result = changed ? 1 : 0;
            }
            // A move that needs no scroll repaints only the old and new items.
            if (scrollDelta == 0 && changed) {
                if (currentItem != null) {
                    this.repaintItem(currentItem, oldindex);
                }
                this.repaintItem(nextItem, this.selectedIndex);
                return 1;
            }
            if (scrollDelta != 0 && changed) {
                // Without flag 64 a forward move scrolls until the old slot's bottom reaches the
                // view top, and a backward move by the distance from the target's bottom to the
                // view bottom; with flag 64 the measured distance is used as a positive step.
                if (!freeScroll) {
                    if (forward) {
                        scrollDelta = offsets[oldindex + 1] - scrollY;
                    } else {
                        scrollDelta = this.viewHeight - itemBottom;
                    }
                } else {
                    scrollDelta = Math.abs(scrollDelta);
                }
            } else {
                scrollDelta = 0;
            }

            if (freeScroll && scrollDelta == 0) {
                return 0;
            }

        }

        // Key-driven moves scroll by the delta found above if any. Otherwise they scroll by
        // viewHeight minus the current item's clamp value when App.pageScroll is set, or by that
        // clamp value alone.
        if (index == -1) {
            int previousScrollY = this.scrollY;
            int offset_diff = currentItem.clamp(currentItem.height);
            // 0 scrolls by a page, otherwise by the item step
            int step = App.pageScroll ? 0 : 1;

            if (!forward) {
                if (scrollDelta == 0) {
                    if (step == 0) {
                        this.scrollY -= this.viewHeight - offset_diff;
                    } else {
                        this.scrollY -= offset_diff * step;
                    }
                } else {
                    this.scrollY -= scrollDelta;
                }

                if (this.scrollY < 0) {
                    this.scrollY = 0;
                }
            } else {
                if (scrollDelta == 0) {
                    if (step == 0) {
                        this.scrollY += this.viewHeight - offset_diff;
                    } else {
                        this.scrollY += offset_diff * step;
                    }
                } else {
                    this.scrollY += scrollDelta;
                }

                if (this.scrollY < 0) {
                    this.scrollY = 0;
                } else if (this.scrollY > this.contentHeight - offset_diff) {
                    this.scrollY = previousScrollY;
                }
            }

            if (previousScrollY != this.scrollY) {
                this.repaint();
            }
        }
        return result;
    }

    /**
     * Loads slot index through the controller and returns how far scrollY moved. When the loaded
     * height differs from the stored span, later offsets and contentHeight shift by the difference
     * and scrollY follows the selected slot. E.g. a 40-pixel load over a 10-pixel placeholder at
     * slot 2 with slot 5 selected moves offsets 3 onward by 30 and returns 30. It returns 0 when
     * index is at or after the selection.
     */
    private synchronized int ensureLoaded(int index) {
        int shift = 0;
        if (this.slots[index] == null) {
            this.loadingIndex = (short) index;
            int loadedHeight = this.owner.controller.loadSlot(this, index);
            FormItem[] items;
            // If loadSlot added nothing, the slot stays null and nothing is counted.
            if ((items = (FormItem[]) this.slots[index]) != null) {
                int oldHeight;
                if ((oldHeight = this.offsets[index + 1] - this.offsets[index]) != loadedHeight) {
                    int diff = loadedHeight - oldHeight;
                    int selectedTop = this.offsets[this.selectedIndex];
                    this.contentHeight += diff;

                    for (int k = index + 1; k <= this.itemCount; ++k) {
                        this.offsets[k] += diff;
                    }

                    shift = this.offsets[this.selectedIndex] - selectedTop;
                    this.scrollY += shift;
                }

                this.loadedCount += items.length;
                if (this.min == -1 || index < this.min) {
                    this.min = (short) index;
                }

                if (this.max == -1 || index > this.max) {
                    this.max = (short) index;
                }
            }
        }

        // too many items loaded: drop the loaded slot farthest from this one
        if ((this.flags & 32) > 0 && this.loadedCount > maxItems) {
            short evicted;
            // Ties go to the low end. E.g. range 0..20 with index 15 gives 15 < 5 false, so slot 0
            // is dropped and min then skips past empty slots; only one slot is evicted per call.
            if (index - this.min < this.max - index) {
                evicted = this.max--;

                while (this.min <= this.max && this.slots[this.max] == null) {
                    --this.max;
                }
            } else {
                evicted = this.min++;

                while (this.min <= this.max && this.slots[this.min] == null) {
                    ++this.min;
                }
            }

            FormItem[] evictedItems = (FormItem[]) this.slots[evicted];
            int evictedCount = 0;
            if (evictedItems != null) {
                evictedCount = evictedItems.length;

                for (int k = 0; k < evictedCount; ++k) {
                    evictedItems[k].release(true);
                    evictedItems[k] = null;
                }
            }

            this.slots[evicted] = null;
            this.loadedCount -= evictedCount;
        }

        return shift;
    }

    /**
     * Gives the slot's focus item: the first item, or the second when the first is not a link and
     * a second exists; null for an unloaded slot.
     */
    public final FormItem getItem(int index) {
        FormItem[] items;
        if ((items = (FormItem[]) this.slots[index]) != null) {
            FormItem first;
            if (!(first = items[0]).link && items.length != 1) {
                return items[1];
            } else {
                return first;
            }
        } else {
            return null;
        }
    }

    /**
     * Converts the slot's content offset to a screen y using top and scrollY, and uses the item's
     * own horizontal bounds and size.
     */
    private void repaintItem(FormItem item, int index) {
        owner.repaint(item.left, this.offsets[index] + top - this.scrollY, item.width, item.height);
    }

    /**
     * Draws in content coordinates: the translation maps content row scrollY to screen row top, so
     * clip values read afterwards are content rows. The slots covering the clip are found outward
     * from the selection and loaded if missing. Their items are then drawn, followed by the
     * scrollbar and the icon.
     */
    public final void paint(Graphics g) {
        try {

            g.translate(0, this.top - this.scrollY);

            int x = g.getClipX();
            int y = g.getClipY();

            int w = g.getClipWidth();
            int h = g.getClipHeight();

            int sy0 = y;
            int sy1 = y + h;

            short oldSelected = this.selectedIndex;

            boolean slotOffsets = (this.flags & 2) > 0;
            // Flag 4 fills the clip in a colour that depends on whether this list is the owner's
            // focused section; flag 8 adds a border around the clip.
            if ((this.flags & 0x4) > 0) {
                if (this.owner.focusedSection == this) {
                    g.setColor(backgroundColor);
                } else
                    g.setColor(shadowColor);

                g.fillRect(x, y, w, h);

                if ((this.flags & 0x8) > 0) {
                    g.setColor(borderColor);
                    g.drawRect(x, y, w - 1, h - 1);
                }
            }

            if (slots != null && itemCount > 0) {
                boolean ensured = false;

                int firstSlot = 0;
                int lastSlot = 0;
                // pass 0 walks up to the first visible slot, pass 1 down to the last
                for (int pass = 0; pass <= 1; pass++) {
                    int index = this.selectedIndex;

                    while (true) {
                        if (slots[index] == null) {
                            int shift = ensureLoaded(index);

                            // scrollY just moved by shift, so the translation moves the opposite
                            // way to keep content still, and the clip bounds are reread in the new
                            // coordinates below.
                            if (shift != 0) {
                                g.translate(0, - shift);
                            }
                            // Returning here still runs finally, which resets the vertical
                            // translation.
                            if (slots[index] == null) {
                                return;
                            }
                            // The correction recorded by reset is used once, on the first slot
                            // load after it.
                            if (scrollCorrection != 0) {
                                this.scrollY -= scrollCorrection;
                                g.translate(0, scrollCorrection);
                                scrollCorrection = 0;
                            }
                            y = g.getClipY();
                            h = g.getClipHeight();
                            sy0 = y;
                            sy1 = y + h;

                            ensured = true;
                        }

                        if (pass == 0) { //prev
                            // Stops at slot 0 or at the first slot whose top is at or above the
                            // clip top.
                            if (index <= 0 || !(offsets[index] > sy0)) {
                                firstSlot = index;
                                break;
                            }

                            --index;


                        } else { //next
                            // Stops at the last slot or at the first one whose bottom reaches the
                            // clip bottom.
                            if (!(offsets[index + 1] < sy1) || index + 1 == itemCount) {
                                lastSlot = index;
                                break;
                            }

                            ++index;
                        }
                    }
                }

                // If loading changed the selection, this frame is abandoned.
                if (oldSelected != this.selectedIndex)
                    return;

                // After a load the selected slot may reach past the view bottom, so the view
                // scrolls down by the amount moveFocus measures.
                if (ensured) {
                    int xd;
                    if ((xd = moveFocus(true, this.selectedIndex, true)) != 0) {
                        this.scrollY += xd;
                        g.translate(0, - xd);
                        y = g.getClipY();
                        h = g.getClipHeight();
                    }
                }

                for (int ai = firstSlot; ai != -1 && ai <= lastSlot; ai++) {
                    FormItem[] is;

                    // Drawing stops at the first unloaded slot.
                    if ((is = (FormItem[]) this.slots[ai]) == null)
                        break;

                    boolean selected = false;

                    for (int k = 0; k < is.length; k++) {

                        FormItem it;

                        if ((it = is[k]) == null)
                            return;

                        int offset = 0;

                        if (slotOffsets)
                            offset = offsets[ai];

                        // From the selected slot's first link item on, every remaining item of
                        // that slot is drawn as selected.
                        if (!selected) {
                            if (ai == this.selectedIndex && it.link) {
                                selected = true;
                            }
                        }
                        g.translate(it.left, 0);
                        it.paint(g, offset, selected);
                        g.translate(-it.left, 0);
                    }
                }
            }


            // The thumb follows the finger during a drag (dragY - 12 centres it), otherwise the
            // permille scroll ratio; adding scrollY cancels the content translation so the thumb
            // stays within the view.
            if (this.contentHeight > this.viewHeight) {
                int ratio = this.scrollY * 1000 / (this.contentHeight - this.viewHeight);

                int thumbY;
                if (this.dragY == -1) {
                    thumbY = ratio * (this.viewHeight - 24 - 1) / 1000;
                } else {
                    thumbY = this.dragY - 12;
                }

                if (thumbY > this.viewHeight - 24 - 1) {
                    thumbY = this.viewHeight - 24 - 1;
                } else if (thumbY < 0) {
                    thumbY = 0;
                }

                int barX = this.left + this.width - 3;
                g.setColor(selectionColor);
                g.drawLine(barX, y, barX, y + h);
                g.setColor(borderColor);
                g.drawRect(barX - 2, thumbY + this.scrollY, 4, 24);
                int thumbFill = this.dragY != (short) -1 ? 16776960 : highlightColor;
                g.setColor(thumbFill);
                g.fillRect(barX - 2 + 1, thumbY + this.scrollY + 1, 4 - 1, 24 - 1);
            }

            if (this.icon != null) {
                g.drawImage(this.icon, 4, 2, Graphics.TOP | Graphics.LEFT);
            }
        } catch (Exception e) {
            return;
        } finally {
            // Whatever path ends the frame, including a caught exception, the vertical translation
            // is reset to zero here.
            g.translate(0, -g.getTranslateY());
        }
    }

}
