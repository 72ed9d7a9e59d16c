/*
 * Checks that GameNotesManager saves the text typed for one game to a file named after that game
 * once another game is loaded, and shows it again when the first game returns. It also checks that
 * an empty notes folder path turns the notes field off. Each test puts a fresh multi-line Text in
 * its own Shell.
 */
package com.alrolix.whoseturnisit.notes;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrolix.whoseturnisit.TestSupport;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Game notes: typed for the selected game, saved when another game is selected, shown again.
 */
class GameNotesManagerTest {

    @TempDir
    File myNotesDir;

    private Shell myShell;
    private Text myText;

    @BeforeEach
    void setUp() {
        // The display returned by the shared setup parents the shell, and disposing the shell
        // after each test also disposes the Text.
        myShell = new Shell(TestSupport.setUpApplication());
        myText = new Text(myShell, SWT.MULTI);
    }

    @AfterEach
    void tearDown() {
        myShell.dispose();
    }

    /**
     * Registering the manager as the Text's modify listener lets it see the typed edits it must
     * save.
     */
    private GameNotesManager manager(String notesDir) {
        GameNotesManager manager = new GameNotesManager(myText, notesDir);
        myText.addModifyListener(manager);
        return manager;
    }

    @Test
    void notesAreSavedAndShownAgainWhenTheGameIsSelectedAgain() throws Exception {
        GameNotesManager manager = manager(myNotesDir.getPath());
        // Alpha has no notes file yet, so this starts from an empty field.
        manager.loadGameNotes("Alpha");
        myText.setText("Push on the left");

        // Loading another game writes Alpha's text out before Bravo's notes replace it.
        manager.loadGameNotes("Bravo");

        // The saved file holds exactly the typed text, with no line separator added.
        assertEquals("Push on the left", Files.readString(new File(myNotesDir, "Alpha.txt").toPath()));
        // Bravo has no file, so the field is emptied but stays usable.
        assertEquals("", myText.getText());
        assertTrue(myText.getEnabled());

        manager.loadGameNotes("Alpha");
        // Read back, the text ends with the platform line separator that the file did not have.
        assertEquals("Push on the left" + System.lineSeparator(), myText.getText());
    }

    @Test
    void withoutANotesFolderTheNotesAreOff() {
        // An empty notes folder path disables the field.
        manager("").loadGameNotes("Alpha");

        assertFalse(myText.getEnabled());
    }
}
