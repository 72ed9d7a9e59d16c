/*
 * Fills in the dialog that edits an installed program, as a user would, and checks that an icon
 * path pointing at a file that is not an image still saves. The program keeps that path but has no
 * icon.
 */
package com.alrolix.whoseturnisit.preferences;

import static com.alrolix.whoseturnisit.TestSupport.installProgram;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alrolix.whoseturnisit.TestSupport;
import com.alrolix.whoseturnisit.programs.InstalledProgram;

import java.io.File;
import java.lang.reflect.Field;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The dialog that adds or edits an installed program, filled in as a user fills it in.
 */
class EditInstalledProgramDialogTest {

    @TempDir
    File myRoot;

    @Test
    void anIconFileThatIsNoImageShowsNoIconAndTheProgramIsStillSaved() throws Exception {
        Display display = TestSupport.setUpApplication();
        Shell shell = new Shell(display);
        File notAnImage = new File(myRoot, "icon.png");
        Files.writeString(notAnImage.toPath(), "not an image");
        // The dialog starts from a program laid out by the shared support under the temporary
        // root.
        EditInstalledProgramDialog dialog = new EditInstalledProgramDialog(installProgram(myRoot, "CM"), shell);
        // create builds the widgets without opening the dialog, so no modal loop blocks the test.
        dialog.create();
        // The icon path field is private, so reflection reaches it to type into it as a user
        // would.
        Field iconText = EditInstalledProgramDialog.class.getDeclaredField("myIconText");
        iconText.setAccessible(true);

        ((Text) iconText.get(dialog)).setText(notAnImage.getPath());
        // Runs every pending event so the dialog's reactions to the new path happen before OK is
        // pressed.
        while (display.readAndDispatch()) {
        }
        dialog.okPressed();

        InstalledProgram saved = dialog.getInstalledProgram();
        // The path is kept even though it could not be loaded as an image.
        assertEquals(notAnImage, saved.getIconFile());
        assertNull(saved.getIcon());
        shell.dispose();
    }
}
