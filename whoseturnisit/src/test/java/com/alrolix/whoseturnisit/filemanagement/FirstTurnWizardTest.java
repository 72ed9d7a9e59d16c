/*
 * Builds the first-turn wizards in a WizardDialog without opening it, then fills their widgets the
 * way a user would. Only the preferences held in memory are used; they name the player Ann and a
 * share root under the temporary folder. The tests check the share folders that are created, the
 * managed game the wizard returns, the opponent it remembers, and the games a receive wizard
 * offers.
 */
package com.alrolix.whoseturnisit.filemanagement;

import static com.alrolix.whoseturnisit.TestSupport.installProgram;
import static com.alrolix.whoseturnisit.TestSupport.turn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrolix.lcommon.util.Pair;
import com.alrolix.whoseturnisit.TestSupport;
import com.alrolix.whoseturnisit.preferences.WhoseTurnIsItPreferences;
import com.alrolix.whoseturnisit.programs.InstalledProgram;
import com.alrolix.whoseturnisit.programs.InstalledProgramManager;
import com.alrolix.whoseturnisit.turns.PBEMGame;
import com.alrolix.whoseturnisit.turns.Turn;

import java.io.File;
import java.util.Vector;

import org.eclipse.jface.wizard.IWizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The Send First Turn and Receive First Turn wizards, filled in as a user fills them in.
 */
class FirstTurnWizardTest {

    @TempDir
    File myRoot;

    private Shell myShell;
    private WizardDialog myDialog;
    private InstalledProgramManager myPrograms;
    private InstalledProgram myProgram;
    private WhoseTurnIsItPreferences myPreferences;

    @BeforeEach
    void setUp() throws Exception {
        // setUpApplication gives this test its own application folder, so the log and any
        // preferences file stay out of the real one.
        myShell = new Shell(TestSupport.setUpApplication());
        myPrograms = new InstalledProgramManager(null);
        myProgram = installProgram(myRoot, "CM");
        myPrograms.add(myProgram);
        myPreferences = new WhoseTurnIsItPreferences();
        myPreferences.setStringProperty(WhoseTurnIsItPreferences.PREF_MY_NAME, "Ann");
        myPreferences.setStringProperty(WhoseTurnIsItPreferences.PREF_FILE_SHARE_ROOT_DIR,
            new File(myRoot, "share").getPath());
    }

    @AfterEach
    void tearDown() {
        // myDialog is always set, because every test calls create before tearDown runs.
        myDialog.close();
        myShell.dispose();
    }

    /** Opens the wizard's controls without waiting for the user. */
    private void create(IWizard wizard) {
        // create builds the pages and their controls without entering the blocking event loop that
        // open would start.
        myDialog = new WizardDialog(myShell, wizard);
        myDialog.create();
    }

    /** Returns the first widget of the type on the wizard page. */
    private static <T extends Control> T find(Control control, Class<T> type) {
        if (type.isInstance(control)) {
            return type.cast(control);
        }
        if (control instanceof Composite) {
            for (Control child : ((Composite) control).getChildren()) {
                T found = find(child, type);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }

    @Test
    void sendingCreatesTheShareFoldersManagesTheGameAndRemembersTheOpponent() throws Exception {
        Vector<Turn> turns = new Vector<Turn>();
        turns.add(new Turn(turn(myProgram.getOutgoingEmailDir(), "~G 1.ema", 1), 1, false));
        GameFileManager managed = new GameFileManager(myPrograms, null, null, null);
        SendFirstFileWizard wizard = new SendFirstFileWizard(new PBEMGame(myProgram, "G", turns, false),
            managed, myPreferences);
        create(wizard);
        // Types the new opponent's name into the first combo on the page.
        find(wizard.getPage("Choose Share Directories").getControl(), Combo.class).setText("Bob");

        assertTrue(wizard.performFinish());

        // The expected layout is <share root>/<program> <me> vs <opponent>/for <player>, here "CM
        // Ann vs Bob/for Ann" and "CM Ann vs Bob/for Bob".
        File in = new File(myRoot, "share/CM Ann vs Bob/for Ann");
        File out = new File(myRoot, "share/CM Ann vs Bob/for Bob");
        assertTrue(in.isDirectory() && out.isDirectory());
        FileManagedGame game = wizard.getNewMangedGame();
        assertEquals("G", game.getGameName());
        assertEquals(myProgram, game.getProgram());
        // The game is expected to hold absolute paths, so the expected folders are made absolute
        // too.
        assertEquals(in.getAbsoluteFile(), game.getSharedIncommingDirectory());
        assertEquals(out.getAbsoluteFile(), game.getSharedOutgoingDirectory());
        assertArrayEquals(new String[] { "Bob" }, myPreferences.getOpponentList());
        // The remembered pair holds the incoming folder on the left and the outgoing folder on the
        // right.
        Pair<String, String> dirs = myPreferences.getLastSharedDirs("Bob");
        assertEquals(in.getAbsolutePath(), dirs.left);
        assertEquals(out.getAbsolutePath(), dirs.right);
    }

    @Test
    void receivingOffersOnlyTheUnmanagedGamesOfTheIncomingFolder() throws Exception {
        File in = new File(myRoot, "share/for Ann");
        // Three games wait in the folder, and Managed is already managed with this folder on both
        // sides. The test expects only New and Other to be offered, in that order.
        turn(in, "Managed 3.ema", 5);
        turn(in, "New 1.ema", 5);
        turn(in, "Other 1.ema", 5);
        GameFileManager managed = new GameFileManager(myPrograms, null, null, null);
        managed.add(new FileManagedGame("Managed", myProgram, in, in));
        ReceiveFirstFileWizard wizard = new ReceiveFirstFileWizard(myPrograms, managed, myPreferences);
        create(wizard);

        // SWT sends a Modify event when setText is called, so the Pick Game combo is expected to
        // be filled without any further step.
        find(wizard.getPage("Choose Share Directories").getControl(), Text.class).setText(in.getPath());

        Combo games = find(wizard.getPage("Pick Game").getControl(), Combo.class);
        assertArrayEquals(new String[] { "New", "Other" }, games.getItems());
    }

    @Test
    void receivingAGameFromAFolderNoOpponentUsesAsksForItsShareFolders() throws Exception {
        // Only the incoming folder holds a turn, and no opponent is remembered for these folders.
        // The wizard is expected to find the outgoing folder "for Cy" beside it.
        File in = new File(myRoot, "share/CM Ann vs Cy/for Ann").getAbsoluteFile();
        File out = new File(myRoot, "share/CM Ann vs Cy/for Cy").getAbsoluteFile();
        out.mkdirs();
        Vector<Turn> turns = new Vector<Turn>();
        turns.add(new Turn(turn(in, "India 4.ema", 5), 4, true));
        ReceiveFirstFileWizard wizard = new ReceiveFirstFileWizard(new PBEMGame(in, "India", turns, true),
            myPrograms, new GameFileManager(myPrograms, null, null, null), myPreferences);
        create(wizard);

        find(wizard.getPage("Choose Share Directories").getControl(), Text.class).setText(in.getPath());
        // Picks the first program offered; CM is the only one installed.
        find(wizard.getPage("Pick Program").getControl(), Combo.class).select(0);
        assertTrue(wizard.performFinish());

        FileManagedGame game = wizard.getNewMangedGame();
        assertEquals(myProgram, game.getProgram());
        assertEquals(in, game.getSharedIncommingDirectory());
        assertEquals(out, game.getSharedOutgoingDirectory());
    }
}
