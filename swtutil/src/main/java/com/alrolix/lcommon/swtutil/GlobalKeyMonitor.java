package com.alrolix.lcommon.swtutil;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;

/**
 * Keeps track, for the whole display, of which of the monitored keys (such as the CTRL and SHIFT
 * modifiers) are held down. Widgets that react to mouse clicks ask it for the keys held at the
 * time of the click.
 */
public class GlobalKeyMonitor implements Listener {

    private static GlobalKeyMonitor theInstance;

    // The monitored keys, and those of them that are held down, as SWT modifier masks.
    private int myMonitoredKeys;
    private int myKeysDown;

    public static GlobalKeyMonitor getInstance() {
        if (theInstance == null) {
            theInstance = new GlobalKeyMonitor();
        }
        return theInstance;
    }

    private GlobalKeyMonitor() {
        Display display = Display.getDefault();
        display.addFilter(SWT.KeyDown, this);
        display.addFilter(SWT.KeyUp, this);
    }

    /**
     * Starts watching the key, e.g. <code>SWT.CONTROL</code>.
     */
    public void addKeyMonitor(int key) {
        myMonitoredKeys |= key;
    }

    /**
     * Returns the monitored keys that are held down now.
     */
    public int getStateMask() {
        return myKeysDown;
    }

    public void handleEvent(Event event) {
        int key = event.keyCode & myMonitoredKeys;
        if (event.type == SWT.KeyDown) {
            myKeysDown |= key;
        } else {
            myKeysDown &= ~key;
        }
    }
}
