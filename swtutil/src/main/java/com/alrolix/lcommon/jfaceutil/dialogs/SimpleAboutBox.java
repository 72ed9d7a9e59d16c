/*
 * Shows a modal JFace about box with the caller's image and title, the message, and a single OK
 * button.
 */
package com.alrolix.lcommon.jfaceutil.dialogs;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Shell;

/**
 * An about box: the application's image beside a message, with an OK button.
 */
public class SimpleAboutBox {

    public static void openAbout(Shell parent, final Image image, String title, String message) {
        MessageDialog dialog = new MessageDialog(parent, title, image, message, MessageDialog.NONE, 0,
            IDialogConstants.OK_LABEL) {

            // With kind NONE the dialog would show no image beside the message, so this override
            // shows the caller's image there.
            @Override
            public Image getImage() {
                return image;
            }
        };
        dialog.open();
    }

    private SimpleAboutBox() {
    }
}
