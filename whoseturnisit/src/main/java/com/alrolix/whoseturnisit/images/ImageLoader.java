/*
 * Maps each IMAGE_* integer id to a GIF file stored alongside this class and builds a new SWT
 * Image from it on demand; the class keeps no state and has only a private constructor, so
 * loadImage is its whole interface.
 */
package com.alrolix.whoseturnisit.images;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;

public class ImageLoader {

	/**
	 * Ids run from 0 to 10 and serve only to pick a case in loadImage.
	 */
	public static final int IMAGE_APP_SMALL = 0;
	public static final int IMAGE_APP_MEDIUM = 1;
	public static final int IMAGE_APP_LARGE = 2;
	public static final int IMAGE_TURN_GOOD = 3;
	public static final int IMAGE_TURN_WARNING = 4;
	public static final int IMAGE_TURN_LATE = 5;
	public static final int IMAGE_TRAY_GOOD = 6;
	public static final int IMAGE_TRAY_WARNING = 7;
	public static final int IMAGE_TRAY_LATE = 8;
	public static final int IMAGE_TRAY_NONE = 9;
	public static final int IMAGE_TURN_UNMANAGED = 10;
	
	/**
	 * Each call creates a fresh Image on Display.getCurrent(), so it must run on the SWT UI
	 * thread, and the caller owns the result and must dispose it. An id outside 0 to 10 matches no
	 * case and returns null. Resource names are resolved relative to this class's package.
	 */
	public static Image loadImage(int id) {
		
		Image image = null;
		
		switch(id) {
		
		case IMAGE_APP_SMALL:
			image = new Image(Display.getCurrent(), ImageLoader.class.getResourceAsStream("app16.gif"));
			break;
		case IMAGE_APP_MEDIUM:
			image = new Image(Display.getCurrent(), ImageLoader.class.getResourceAsStream("app32.gif"));
			break;
		case IMAGE_APP_LARGE:
			image = new Image(Display.getCurrent(), ImageLoader.class.getResourceAsStream("app48.gif"));
			break;
		case IMAGE_TURN_GOOD:
			image = new Image(Display.getCurrent(), ImageLoader.class.getResourceAsStream("good16.gif"));
			break;
		case IMAGE_TURN_WARNING:
			image = new Image(Display.getCurrent(), ImageLoader.class.getResourceAsStream("warning16.gif"));
			break;
		case IMAGE_TURN_LATE:
			image = new Image(Display.getCurrent(), ImageLoader.class.getResourceAsStream("late16.gif"));
			break;
		case IMAGE_TRAY_GOOD:
			image = new Image(Display.getCurrent(), ImageLoader.class.getResourceAsStream("tray_good16.gif"));
			break;
		case IMAGE_TRAY_WARNING:
			image = new Image(Display.getCurrent(), ImageLoader.class.getResourceAsStream("tray_warning16.gif"));
			break;
		case IMAGE_TRAY_LATE:
			image = new Image(Display.getCurrent(), ImageLoader.class.getResourceAsStream("tray_late16.gif"));
			break;
		case IMAGE_TRAY_NONE:
			image = new Image(Display.getCurrent(), ImageLoader.class.getResourceAsStream("tray_none16.gif"));
			break;
		case IMAGE_TURN_UNMANAGED:
			image = new Image(Display.getCurrent(), ImageLoader.class.getResourceAsStream("unmanaged16.gif"));
			break;
		}
		
		return image;
	}
	
	// Static access only
	private ImageLoader() {
		
	}
}
