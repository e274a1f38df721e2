/*
 * A TimerTask whose run does one thing chosen by mode. Mode 1 marks the screen as scrolling; modes
 * 2 and 3 keep moving the focus, ever faster, until cancelled and then select the host. Mode 4
 * repaints only when dragY has changed, mode 5 repaints every run, and mode 6 switches the host
 * icon on and off. cancel undoes what each mode set up. cancelled is volatile so that the loop in
 * modes 2 and 3 sees a cancel from another thread.
 */
package unnamed;

import java.util.TimerTask;


public final class RepaintTask extends TimerTask {

    private byte
            mode;
    public volatile boolean
            cancelled = false;
    private ItemList
            host = null;
    private FormItem
            screen = null;
    /**
     * The dragY seen on the last mode 4 run.
     */
    public short
            lastSeen = -1;

    public RepaintTask(byte mode, FormItem screen, ItemList host) {
        this.mode = mode;
        this.screen = screen;
        this.host = host;
    }

    public final void run() {
        if (cancelled) {
            cancel();
        } else {
            switch (mode) {
                case 1:
                    screen.scrolling = true;
                    screen.refresh();
                    return;
                case 2:
                case 3:
                    long now = System.currentTimeMillis();
                    int sleep_time = 100;
                    while (!cancelled) {
                        // Mode 3 moves in the direction passed as true, mode 2 the other way.
                        host.owner.focusedSection.moveFocus(mode == 3, -1, false);
                        host.owner.serviceRepaints();
                        try {
                            Thread.sleep(sleep_time);
                        } catch (Exception e) {
                        }
                        // speed up the longer the key is held
                        long elapsed = System.currentTimeMillis() - now;
                        // After holding for 2.5 seconds the pause is 25 ms; after 6 seconds it is
                        // 2 ms.
                        if (elapsed > 6000) {
                            sleep_time = 2;
                        } else if (elapsed > 4000) {
                            sleep_time = 12;
                        } else if (elapsed > 2000) {
                            sleep_time = 25;
                        }
                    }
                    // When cancel() ended the loop, it has already called selectItem with false.
                    host.owner.controller.selectItem(host, true);
                    return;
                case 4:
                    if (host.dragY != lastSeen) {
                        lastSeen = host.dragY;
                        break;
                    } else {
                        return;
                    }
                case 5:
                    break;
                case 6:
                    // Loads the image on every tick; each run shows it or clears it.
                    ImageHolder holder = ImageHolder.loadImage("/t.png");
                    if (host.icon == null) {
                        host.icon = holder.image;
                    } else {
                        host.icon = null;
                    }
                    host.repaint();
                    return;
                default:
                    return;
            }
            host.repaint();
        }
    }

    public final boolean cancel() {
        cancelled = true;
        switch (mode) {
            case 1:
                screen.scrolling = false;
                screen.refresh();
                screen.scrollOffset = 0;
                break;
            case 2:
            case 3:
                host.owner.controller.selectItem(host, false);
                break;
            case 6:
                host.icon = null;
                host.repaint();
                break;
        }
        return super.cancel();
    }
}
