/*
 * Hands out holder objects that carry an image and its pixel height, together with many public
 * fields that the shown methods only reset or clear. Holders come from a static free list when one
 * is available, or are newly allocated otherwise. The image is looked up in a static name-to-image
 * cache, then in the "images" record store or as a resource. recycle appends a holder to the tail
 * of the free list and loadImage takes from the head, so holders are reused in the order they were
 * returned. Both list operations lock on the cache table.
 */
package unnamed;

import java.util.Hashtable;

import javax.microedition.lcdui.Font;
import javax.microedition.lcdui.Image;
import javax.microedition.rms.RecordStore;

public final class ImageHolder {

	public short lineBreaks;

	public short linkIndex = -1;

	public Image image;
	public Font font;

	public short start, end;
	public short height;
	public short flags;

	public int lineY;
	public short width = 0;	
	public int index = 0;
	public int yOffset;

	public int totalWidth, totalHeight;

	public int baseline;

	public byte align;

	// Run colours: -1 none; spanColor -2 and -3 are the "g" and "b" shades.
	public int foreground, background, spanColor;
	public short lastSpace, lineX;
	public int lineHeight;

	/* Statics & Helpers */
	
	private static Hashtable imageCache = new Hashtable(16);
	
	// Doubly linked list of recycled holders
	private static ImageHolder freeHead = null;
	private static ImageHolder freeTail = null;
	
	public ImageHolder prev = null;
	public ImageHolder next = null;
	
	
	/**
	 * A reused holder gets only some fields reset here; start, end, image and font were already
	 * cleared by recycle, and the colour fields keep their old values. A name such as "012" is
	 * parsed as record id 12.
	 */
	public static ImageHolder loadImage(String resourceName) {

		ImageHolder ih = null;
		
		synchronized (imageCache) { 
			if (freeHead != null) {
				ih = freeHead;
				freeHead = ih.next;
				if (freeHead == null) {
					freeTail = null;
				}
			}
			if (ih == null) {
				ih = new ImageHolder();
			} else {
				ih.linkIndex = -1;
				ih.flags = 0;
				ih.lineY = 0;
				ih.width = 0;
				ih.index = 0;
				ih.yOffset = 0;
				ih.next = null;
				ih.prev = null;
			}
		}
		
		// The image is cleared even when resourceName is null, so a holder without a name carries
		// no picture.
		ih.image = null;
		
		if (resourceName != null) {
					
			RecordStore rs = null;
			
			ih.image = (Image) imageCache.get(resourceName);
			
			if (ih.image == null) {
							
				try {
					// Names starting with '0' are record ids in the "images" store
					if (resourceName.charAt(0) == '0') {
						rs = RecordStore.openRecordStore("images", true);
						int recordIndex = Integer.parseInt(resourceName);
						byte [] record = rs.getRecord(recordIndex);
						rs.closeRecordStore();
						rs = null;
						ih.image = Image.createImage(record, 0, record.length);
					} else {
						ih.image = Image.createImage(resourceName);
					}
					ih.height = (short) ih.image.getHeight();
				} catch (Exception e) {
					// On any failure the height becomes 0, the image is left null if creation
					// threw, and nothing is cached, so the next call with the same name tries the
					// load again.
					ih.height = 0;
				} finally {
					try {
						if (rs != null)
							rs.closeRecordStore();	
					} catch (Exception ee) {
					}
				}
				
				if (ih.image != null)
					imageCache.put(resourceName, ih.image);
			
			} else {
				ih.height = (short) ih.image.getHeight();
			}
		
		} 
		
		return ih;
	}
	
	/**
	 * The holder must not be used after this call.
	 */
	public final void recycle() {
		synchronized (imageCache) {
			if (freeHead == null) {
				prev = next = null;
				freeHead = freeTail = this;
			} else { 
				freeTail.next = this;
				next = null;
				prev = freeTail;
				freeTail = this;
			}
			start = end = 0;
			image = null;
			font = null;
		}
	}
	

	/**
	 * Holders are obtained only through loadImage.
	 */
	private ImageHolder() {
	}

}
