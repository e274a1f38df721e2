/*
 * MIDlet entry point: builds a FeedController up front, binds the Display and shows the
 * controller's canvas on first start, and on exit saves bookmarks and wakes threads waiting on
 * FeedController.lock before destroying itself.
 */
package com.wellevex.client;

import javax.microedition.lcdui.Display;
import javax.microedition.midlet.MIDlet;
import javax.microedition.midlet.MIDletStateChangeException;

import unnamed.App;
import unnamed.Bookmark;
import unnamed.FeedController;

public final class FreeNews extends MIDlet {
    private FeedController controller;
    
    public FreeNews() {
        controller = new FeedController(this);
    }
    
    public final void destroyApp(boolean terminate)
    throws MIDletStateChangeException {
        exit();
    }
    
    public final void pauseApp() {}
    
    public final void startApp()
    throws MIDletStateChangeException {
        // App.display doubles as an initialised flag, so resuming after pauseApp does not start
        // the controller again.
        if (App.display==null) {
            initUI();
        }
    }
    
    private void initUI() {
        App.display=Display.getDisplay(this);
        controller.start();
        App.display.setCurrent(controller.canvas);
    }
    
    public final void exit() {
        Bookmark.saveRecords((byte) 1);
        // Queues a placeholder and notifies waiters on the shared lock; the short sleep gives them
        // time to run before notifyDestroyed.
        FeedController.pendingTasks.addElement(new Object());
        synchronized (FeedController.lock) {
            FeedController.lock.notifyAll();
         }
        try {
            Thread.sleep(50);
        } catch (Exception e) {}
        notifyDestroyed();
    }
}
