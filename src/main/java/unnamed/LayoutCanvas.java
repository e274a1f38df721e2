/*
 * Full-screen Canvas that stacks a singly linked chain of ItemList sections top to bottom, sizes
 * them, paints each within its own clip and routes key and pointer input to them. addSection
 * builds the chain, and its order is the top-to-bottom order used everywhere else. layout gives
 * fixed sections (flags bit 0 clear) their content height and splits the rest among scrollable
 * ones. paint and the pointer handlers rely on the top and viewHeight that layout sets. Held
 * up/down keys are driven by a RepaintTask on App.timer that keyReleased cancels, and applyTheme
 * fills the shared static colours of FormItem and ItemList from App.theme.
 */
package unnamed;

import javax.microedition.lcdui.Canvas;
import javax.microedition.lcdui.Graphics;

public final class LayoutCanvas extends Canvas {
	
	/**
	 * Cached canvas size, shared statically and updated by the constructor and sizeChanged.
	 */
	public static short screenWidth;
	public static short screenHeight;
	private ItemList firstSection=null;
	private ItemList lastSection=null;
	/**
	 * Receives non-navigation keys and up/down repeats; while null those keys are ignored.
	 */
	public ItemList focusedSection=null;
	public FeedController controller=null;
	/**
	 * Non-null while an up/down repeat is active; cleared by keyReleased.
	 */
	public RepaintTask repeatTask=null;
	
	public LayoutCanvas(FeedController c) {
		controller=c;
		setCommandListener(c);
		screenWidth=(short)getWidth();
		screenHeight=(short)getHeight();
	}
	
	/**
	 * Stores the new size and hands the canvas back to the controller; section positions only
	 * change when layout runs.
	 */
	public final void sizeChanged(final int w, final int h) {
		screenWidth=(short)w;
		screenHeight=(short)h;
		controller.showCanvas(this);
	}
	
	/**
	 * Wakes one thread waiting on App.repaintLock when the canvas becomes visible; skipped until
	 * that lock exists.
	 */
	public final void showNotify() {
		if (App.repaintLock!=null) {
			synchronized(App.repaintLock) {
		        App.repaintLock.notify();
			}
		}
	}
	
	/**
	 * Appends at the tail in constant time.
	 */
	public final void addSection(ItemList s) {
		if (firstSection==null) {
			lastSection=s;
			firstSection=s;
        } else {
        		// Each section links to the next one below it.
        		lastSection.next=s;
         	lastSection=s;
        }
        s.owner=this;
	}
	
	public final synchronized void layout() {
		// First pass sums the heights of enabled fixed sections and counts enabled scrollable
		// ones.
		int scrollHeight=0;
        int totalSections=0;
        for (ItemList s=firstSection;s!=null;s=s.next)
        if (s.enabled) {
        	if ((s.flags & 1)==0) scrollHeight+=s.contentHeight;
        	else totalSections++;
        }
        // With no enabled scrollable section, every section keeps its previous position.
        if (totalSections==0) return;//no scrollable sections
		int[] viewHeight=new int[totalSections];
        // One scrollable section takes all the remaining height; otherwise the first takes 40% and
        // the second the rest. For example, screenHeight 320 with 40 fixed gives 112 and 168. A
        // third or later scrollable section gets viewHeight 0 from the array default.
        if (totalSections==1) {
        	viewHeight[0]=screenHeight-scrollHeight;
        } else {
        	viewHeight[0]=40*(screenHeight-scrollHeight)/100;
        	viewHeight[1]=screenHeight-scrollHeight-viewHeight[0];
        }
        int index=0;
		int yoffset=0;
		// Second pass stacks enabled sections down from y=0, with index consuming viewHeight in
		// the same order the first pass counted.
		for (ItemList s=firstSection;s!=null;s=s.next)
        if (s.enabled) {
	    	//all enabled sections occupy the full screen width
	    	s.left=0;
	    	s.top=(short)yoffset;
	    	s.width=screenWidth;
	    	if ((s.flags & 1)!=0) {
		    	s.viewHeight=viewHeight[index++];
	    	} else {
	    		s.viewHeight=s.contentHeight;
	    	}
	    	yoffset+=s.viewHeight;
        } else {
        	//disabled sections have no visual presence
	        s.top=0;
        	s.viewHeight=0;
        }
	}
	
	public final void keyPressed(int k) {
		int act;
		// Star and 1, 3, 7, 9 go to the controller with their raw key code; all other keys are
		// first mapped to game actions.
		if (k!=KEY_STAR && 
		k!=KEY_NUM1 && 
		k!=KEY_NUM3 && 
		k!=KEY_NUM7 && 
		k!=KEY_NUM9) {
			switch (act=getGameAction(k)) {
			// Left and game C, and right and game D, reach the controller with a second argument
			// of 1 and 0 respectively.
			case LEFT:
			case GAME_C:
				controller.handleKey(Canvas.LEFT,1);
				break;
			case RIGHT:
			case GAME_D:
				controller.handleKey(Canvas.RIGHT,0);
				break;
		    case UP:
		    case DOWN:
		    	//without platform key repeats, simulate them with a timer
		    	//that is cancelled when the key is released
		    	boolean repeats=hasRepeatEvents();
		    	// When the platform repeats keys and a repeat task is already running, the press
		    	// is swallowed and the focused item does not see it.
		    	if (repeats && repeatTask!=null) break;
				if (!repeats && focusedSection!=null) {
					// Code 2 for up and 3 for down goes to RepaintTask with the focused section,
					// scheduled once after 250 ms.
					repeatTask=new RepaintTask(act==Canvas.UP?(byte)2:(byte)3, null, focusedSection);
					App.timer.schedule(repeatTask,250L);
		    	}
		    	//fall thru...
				default:
					if (focusedSection!=null) {
						FormItem item;
						if ((item=focusedSection.getItem(focusedSection.selectedIndex))!=null) item.handleKey(k);
					}
					break;
			}
			// In debug mode a garbage collection is requested after each non-MIDlet key, unless
			// App.cleanupPending is set.
			if (App.debugMode && !App.cleanupPending) System.gc();//cleanup after key event
		} else {
			//capture standard MIDlet keys
			controller.handleKey(k,0);
		}
	}
	
	public final void keyRepeated(int k) {
		int act;
		switch (act=getGameAction(k)) {
		    case UP:
		    case DOWN:
		    	// Only the first platform repeat starts a task, run immediately; later repeats are
		    	// ignored until a release clears repeatTask.
		    	if (repeatTask==null) {
					repeatTask=new RepaintTask(act==Canvas.UP?(byte)2:(byte)3, null, focusedSection);
					App.timer.schedule(repeatTask,0);
		    	}
		    	break;
		    default:
		    	break;
		}
	}
	
	public final void keyReleased(int k) {
		// Any key release marks the task through its cancelled field and drops the reference, so
		// the next up/down press can start a new one.
		if (repeatTask!=null) {//cancel any repeats
			repeatTask.cancelled=true;
			repeatTask=null;
		}
	}
	
	public final void pointerPressed(int x, int y) {
		// Hit test runs top to bottom with inclusive bounds, so a y on the border between two
		// sections goes to the upper one; coordinates are passed relative to that section.
		for (ItemList sect=firstSection;sect!=null;sect=sect.next)
			if (sect.enabled && y>=sect.top && y<=sect.top+sect.viewHeight) {
				sect.pointerPressed(x-sect.left,y-sect.top);
				break;
			}
	}
	
	public final void pointerReleased(int x, int y) {
		// Every enabled section gets the release whatever the position, so a drag that ends
		// outside its section still reaches it.
		for (ItemList sect=firstSection;sect!=null;sect=sect.next)
			if (sect.enabled) sect.pointerReleased();
	}
	
	public final void pointerDragged(int x, int y) {
		for (ItemList sect=firstSection;sect!=null;sect=sect.next)
			if (sect.enabled && y>=sect.top && y<=sect.top+sect.viewHeight) {
				// Only the section-relative y is passed on.
				sect.pointerDragged(y-sect.top);
				break;
			}
	}
	
	public final synchronized void paint(final Graphics g) {
		int clipLeft=g.getClipX();
		int clipUpper=g.getClipY();
		int clipW=g.getClipWidth();
		int clipH=g.getClipHeight();//original clip extents
		int clipTop=clipUpper;
		int clipBottom=clipUpper+clipH;
		// An exception from any section's paint silently skips the remaining sections for this
		// frame.
		try {
			for (ItemList s=firstSection;s!=null;s=s.next) {
				if (s.enabled) {
					int sectTop=s.top, sectBottom=s.top+s.viewHeight;
	        			// Sections wholly outside the clip are skipped. For the others the clip is
	        			// narrowed to start at the later of the two tops and to end at the section
	        			// bottom. For example, clip 100..200 over section 50..150 gives top 100
	        			// and height 50.
	        			if (!(sectBottom<=clipTop || clipBottom<=sectTop)) {
	            			int top=sectTop;
		            		if (sectTop<=clipTop) top=clipTop;
			            	int height=clipH;
			            	if (top+clipH>sectBottom) height=sectBottom-top;
			            	g.setClip(clipLeft,top,clipW,height);
						s.paint(g);
						// Restores the original clip before the next section.
						g.setClip(clipLeft,clipUpper,clipW,clipH);
					}
				}
			}
		} catch (Exception ex) {
		}
	}
	
	/**
	 * Themes 0 to 4 each assign a full palette; any other App.theme leaves the previous colours.
	 * FormItem.borderColor is set twice per branch, and the later value is the one kept.
	 */
	public static void applyTheme() {
		if (App.theme==0) {
			FormItem.listTextColor=0x000000;
			FormItem.separatorColor=0x000000;
			FormItem.listBg=0xFEFEFE;
			FormItem.stripeStep=50;
			FormItem.borderColor=0x000000;
			FormItem.labelColor=0x000000;
			FormItem.progressBg=0xD0D0D0;
			FormItem.frameColor=0x000000;
			FormItem.progressFill=0xFF0000;
			FormItem.progressEmpty=0xFFFFFF;
			FormItem.arrowColor=0x000000;
			FormItem.arrowShade=148;
			
			ItemList.textColor=0x000000;
			ItemList.backgroundColor=0xF0F0F0;
			ItemList.shadowColor=0xE0E0E0;
			ItemList.borderColor=0xC0C0C0;
			ItemList.highlightColor=0x8F8F8F;
			ItemList.selectionColor=0x000000;
			
			FormItem.borderColor=0x000000;
			FormItem.selectedColor=0x000000;
			FormItem.focusBg=0xF8E627;
		} else if (App.theme==1) {
			FormItem.listTextColor=0xFFFFFF;
			FormItem.separatorColor=0xFFFFFF;
			FormItem.listBg=0x203040;
			FormItem.stripeStep=-50;
			FormItem.borderColor=0xFFFFFF;
			FormItem.labelColor=0xFFFFFF;
			FormItem.progressBg=0x404040;
			FormItem.frameColor=0xFFFFFF;
			FormItem.progressFill=0x000000;
			FormItem.progressEmpty=0xB0B0B0;
			FormItem.arrowColor=0xFFFFFF;
			FormItem.arrowShade=-148;
			
			ItemList.textColor=0xFFFFFF;
			ItemList.backgroundColor=0x000000;
			ItemList.shadowColor=0x505050;
			ItemList.borderColor=0x707070;
			ItemList.highlightColor=0xDFDFDF;
			ItemList.selectionColor=0xFFFFFF;
			
			FormItem.borderColor=0xFFFFFF;
			FormItem.focusBg=0x404080;
			FormItem.selectedColor=0xFFFFFF;
		} else if (App.theme==2) {
			FormItem.listTextColor=0xFFFFFF;
			FormItem.separatorColor=0xFFFFFF;
			FormItem.listBg=0x2C1DE4;
			FormItem.stripeStep=-50;
			FormItem.borderColor=0xFFFFFF;
			FormItem.labelColor=0x000000;
			FormItem.progressBg=0x5078F1;
			FormItem.frameColor=0xFFFFFF;
			FormItem.progressFill=0x645FF8;
			FormItem.progressEmpty=0xB9B7F8;
			FormItem.arrowColor=0xFFFFFF;
			FormItem.arrowShade=-148;
			
			ItemList.textColor=0x000000;
			ItemList.backgroundColor=0x4E7BFA;
			ItemList.shadowColor=0x90BAFF;
			ItemList.borderColor=0x2C1DE4;
			ItemList.highlightColor=0xdfdfdf;
			ItemList.selectionColor=0xFFFFFF;
			
			FormItem.borderColor=0x000000;
			FormItem.focusBg=0xFFFFFF;
			FormItem.selectedColor=0xC6D8F8;
		} else if (App.theme==3) {
			FormItem.listTextColor=0x000000;
			FormItem.separatorColor=0x766D2A;
			FormItem.listBg=0xF9E85E;
			FormItem.stripeStep=-50;
			FormItem.borderColor=0x000000;
			FormItem.labelColor=0x000000;
			FormItem.progressBg=0xF9E85E;
			FormItem.frameColor=0x766D2A;
			FormItem.progressFill=0x9D9239;
			FormItem.progressEmpty=0xF3A24B;
			FormItem.arrowColor=0x000000;
			FormItem.arrowShade=148;
			
			ItemList.textColor=0xFFFFFF;
			ItemList.backgroundColor=0xEE7A01;
			ItemList.shadowColor=0xD3822B;
			ItemList.borderColor=0xFFFFFF;
			ItemList.highlightColor=0xDFDFDF;
			ItemList.selectionColor=0x000000;
			
			FormItem.borderColor=0xFFFFFF;
			FormItem.focusBg=0x7A6638;
			FormItem.selectedColor=0xFFFFFF;
		} else if (App.theme==4) {
			FormItem.listTextColor=0x000000;
			FormItem.separatorColor=0x2F562D;
			FormItem.listBg=0x6AF76F;
			FormItem.stripeStep=50;
			FormItem.borderColor=0x000000;
			FormItem.labelColor=0x000000;
			FormItem.progressBg=0x6AF76F;
			FormItem.frameColor=0x2F562D;
			FormItem.progressFill=0x1DA928;
			FormItem.progressEmpty=0xC9F9C3;
			FormItem.arrowColor=0x000000;
			FormItem.arrowShade=148;
			
			ItemList.textColor=0xFFFFFF;
			ItemList.backgroundColor=0x1DA928;
			ItemList.shadowColor=0x3DC948;
			ItemList.borderColor=0xFFFFFF;
			ItemList.highlightColor=0xDFDFDF;
			ItemList.selectionColor=0x000000;
			
			FormItem.borderColor=0x000000;
			FormItem.focusBg=0x6AF76F;
			FormItem.selectedColor=0x2F562D;
		}
	}

}
