package com.alrolix.lcommon.swtos;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.internal.win32.OS;
import org.eclipse.swt.internal.win32.TCHAR;
import org.eclipse.swt.widgets.Display;

public class OSUtil {

  /**
   * Hooks the app with OS specific menus if possible
   * @param display
   * @param aboutListener
   * @param prefListener
   * @param exitListener
   * @return true if the app was hooked on the OS specific menu
   */
  public static boolean hookAppMenus (Display display, 
      SelectionListener aboutListener, SelectionListener prefListener,
      SelectionListener exitListener) {
    
    // No OS provided application menus to hook on this platform
    return false;
  }
  
  /**
   * Extracts an image icon from a DLL or an executable
   * @param fileName
   * @param largeImage
   * @return the icon as SWT ImageData
   */
  public static ImageData ExtractIcon (String fileName, boolean largeImage) {

    int nIconIndex = 0;
    ImageData imageData = null;
    TCHAR lpszFile = new TCHAR (0, fileName, true);
    long [] phiconSmall = new long [1], phiconLarge = new long [1];
    // Asks for one icon, the first in the file, in both sizes; a size the file lacks leaves its
    // handle at 0.
    OS.ExtractIconEx (lpszFile, nIconIndex, phiconLarge, phiconSmall, 1);
   
    // Only the branch matching largeImage runs, so null is returned when the file has no icon of
    // the requested size.
    if (phiconSmall [0] != 0 && !largeImage) {
      Image image = Image.win32_new(null, SWT.ICON, phiconSmall [0]);
      imageData = image.getImageData();
      // The ImageData is kept after the Image is disposed.
      image.dispose();
    }
    if (phiconLarge[0] != 0 && largeImage) {
      Image image = Image.win32_new(null, SWT.ICON, phiconLarge [0]);
      imageData = image.getImageData();
      image.dispose();
    }
    // The handle of the size not asked for is wrapped in no Image, so it is freed here.
    if (phiconSmall [0] != 0 && largeImage) OS.DestroyIcon (phiconSmall [0]);
    if (phiconLarge [0] != 0 && !largeImage) OS.DestroyIcon (phiconLarge [0]);
    return imageData;
  }

  private OSUtil() {}
  
}
