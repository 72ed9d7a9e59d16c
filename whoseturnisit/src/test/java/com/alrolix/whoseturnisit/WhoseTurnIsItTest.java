/*
 * Starts the real application by calling its private start-up methods through reflection, in the
 * order main uses, then drives it through its widgets. Each test starts from preferences saved in
 * a fresh application folder naming one installed program, CM. Each test ends with exit, which
 * saves the preferences the way main does. One test relies on that: a second start reads what the
 * first one saved.
 */
package com.alrolix.whoseturnisit;

import static com.alrolix.whoseturnisit.TestSupport.installProgram;
import static com.alrolix.whoseturnisit.TestSupport.turn;
import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;
import com.alrolix.lcommon.jfaceutil.logging.GUIApplicationLog;
import com.alrolix.whoseturnisit.preferences.WhoseTurnIsItPreferences;
import com.alrolix.whoseturnisit.programs.InstalledProgram;
import com.alrolix.whoseturnisit.programs.InstalledProgramManager;

import java.io.File;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.custom.SashForm;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Menu;
import org.eclipse.swt.widgets.MenuItem;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;
import org.eclipse.swt.widgets.TrayItem;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program as its start joins it: the main window, tray item and log, launching a game, games
 * waiting in an opponent's share folder, and the window settings that Exit keeps.
 */
class WhoseTurnIsItTest {

    /**
     * JUnit gives each test a new temporary folder. It holds the program's install folder, its
     * turn files and the share folders.
     */
    @TempDir
    File myRoot;

    private InstalledProgram myProgram;

    private WhoseTurnIsItPreferences mySaved;

    /** Saves preferences with one installed program, in the program's own application folder. */
    @BeforeEach
    void saveOneInstalledProgram() throws Exception {
        TestSupport.setUpApplication();
        myProgram = installProgram(myRoot, "CM");
        InstalledProgramManager programs = new InstalledProgramManager(null);
        programs.add(myProgram);
        // programPreferences replaces the per-test folder that setUpApplication chose with
        // ExampleVendor/WhoseTurnIsIt and deletes it first. The saved file is then the only state
        // a start can read.
        mySaved = TestSupport.programPreferences(programs);
        mySaved.save();
    }

    private static Object field(WhoseTurnIsIt app, String name) throws Exception {
        Field field = WhoseTurnIsIt.class.getDeclaredField(name);
        field.setAccessible(true);
        return field.get(app);
    }

    /**
     * Matches on the name alone and invokes the first declared method with that name. The
     * arguments must suit that method, and an overloaded name would be ambiguous.
     */
    private static Object call(WhoseTurnIsIt app, String name, Object... args) throws Exception {
        for (Method method : WhoseTurnIsIt.class.getDeclaredMethods()) {
            if (method.getName().equals(name)) {
                method.setAccessible(true);
                return method.invoke(app, args);
            }
        }
        throw new NoSuchMethodException(name);
    }

    /** Starts the program as main does, and runs the refresh that its window posts. */
    private static WhoseTurnIsIt start() throws Exception {
        // createShell has to run before initalizeManagers, as in main.
        WhoseTurnIsIt app = new WhoseTurnIsIt(new String[0]);
        call(app, "createShell");
        call(app, "initalizeManagers");
        runPostedEvents();
        return app;
    }

    /**
     * readAndDispatch returns false once the event queue is empty, so the loop drains pending
     * events without waiting for new ones.
     */
    private static void runPostedEvents() {
        while (Display.getDefault().readAndDispatch()) {
        }
    }

    /** Chooses Turn &gt; Exit, then saves the preferences as main does once the window is gone. */
    private static void exit(WhoseTurnIsIt app) throws Exception {
        // Exit is taken to be the last item of the first menu, which the menu test confirms.
        Menu turnMenu = ((Shell) field(app, "myShell")).getMenuBar().getItem(0).getMenu();
        turnMenu.getItem(turnMenu.getItemCount() - 1).notifyListeners(SWT.Selection, new Event());
        call(app, "commitPreferenceChanges");
    }

    private static List<String> texts(Menu menu) {
        List<String> texts = new ArrayList<String>();
        for (MenuItem item : menu.getItems()) {
            texts.add(item.getText());
        }
        return texts;
    }

    private static void selectFirstOf(TableViewer viewer) {
        viewer.setSelection(new StructuredSelection(viewer.getElementAt(0)));
    }

    @Test
    void aStartBuildsTheMenusAndTrayItemAndLogsTheSession() throws Exception {
        WhoseTurnIsIt app = start();
        call(app, "createTrayIcon", Display.getDefault().getSystemTray());

        Menu bar = ((Shell) field(app, "myShell")).getMenuBar();
        // The empty texts are the separators of the Turn menu.
        assertEquals(List.of("&Turn", "&Help"), texts(bar));
        assertEquals(List.of("R&efresh", "&File Management", "", "&Preferences...", "", "E&xit"),
            texts(bar.getItem(0).getMenu()));
        assertEquals(List.of("&About"), texts(bar.getItem(1).getMenu()));
        TrayItem trayItem = (TrayItem) field(app, "myTrayItem");
        assertEquals("Whose Turn Is It: no turns to play", trayItem.getToolTipText());
        // The About box names the log file of the policy's log.
        File log = new File(((GUIApplicationLog) GUIApplicationPolicy.getLog()).getLogFileName());
        String logged = Files.readString(log.toPath());
        // The header is searched, not matched at a position, because the log is created once per
        // test run and gathers every test's output. The assertion message prints the whole log on
        // failure.
        assertTrue(logged.contains("Version: 1.0 (build 1)"), logged);
        assertTrue(logged.contains("SWT-Arch: unknown"), logged);
        trayItem.dispose();
        exit(app);
    }

    @Test
    void closingTheWindowWithoutATrayIconEndsTheProgram() throws Exception {
        WhoseTurnIsIt app = start();
        Shell shell = (Shell) field(app, "myShell");

        shell.close();

        assertTrue(shell.isDisposed());
    }

    @Test
    void launchStartsTheProgramInItsFolderWithTheNewestTurnFile() throws Exception {
        // The script writes its working directory and arguments to a .part file, then renames it.
        // The wait loop therefore sees the record only once it is complete.
        File record = new File(myRoot, "launched.txt");
        File exe = myProgram.getSelectedExeFile();
        Files.writeString(exe.toPath(), "#!/bin/sh\necho \"$(pwd) $*\" > '" + record + ".part'\n"
            + "mv '" + record + ".part' '" + record + "'\n");
        exe.setExecutable(true);
        // The incoming turn is 5 minutes old and the outgoing one is 60, so Delta 3 is the newest.
        turn(myProgram.getOutgoingEmailDir(), "Delta 2.ema", 60);
        turn(myProgram.getIncomingEmailDir(), "Delta 3.ema", 5);
        WhoseTurnIsIt app = start();

        selectFirstOf((TableViewer) field(app, "myTurnsListViewer"));
        ((Button) field(app, "myGameLaunchButton")).notifyListeners(SWT.Selection, new Event());
        // Polls up to 100 times at 100 ms intervals, about 10 seconds, for the launched process to
        // write its record.
        for (int wait = 0; wait < 100 && !record.exists(); wait++) {
            Thread.sleep(100);
        }

        // trim drops the newline that echo adds.
        assertEquals(exe.getParentFile().getCanonicalPath() + " Delta 3.ema",
            Files.readString(record.toPath()).trim());
        exit(app);
    }

    @Test
    void aGameWaitingInAnOpponentsShareFolderIsYourTurnAtItsNewestTurn() throws Exception {
        File incoming = new File(myRoot, "share/Cy to Al");
        // All five turns share one age, so the newest must be chosen by number. Numeric order
        // gives India 12; string order would give India 9.
        for (String number : new String[] { "2", "3", "9", "10", "12" }) {
            turn(incoming, "India " + number + ".ema", 5);
        }
        File outgoing = new File(myRoot, "share/Al to Cy");
        outgoing.mkdirs();
        // Saving before start links opponent Cy to these share folders in the file the application
        // reads.
        mySaved.setOpponentsList(new String[] { "Cy" });
        mySaved.setLastShareDirs("Cy", incoming.getPath(), outgoing.getPath());
        mySaved.save();
        WhoseTurnIsIt app = start();

        selectFirstOf((TableViewer) field(app, "myTurnsListViewer"));

        assertEquals("Play the turn 'India 12'", ((Text) field(app, "myGameInfoText")).getText());
        exit(app);
    }

    @Test
    void exitKeepsTheWindowSizeAndSashWeightsForTheNextStart() throws Exception {
        WhoseTurnIsIt app = start();
        // Not shown: a shown shell's own configure events can come back from the X server after
        // the resize below and leave the old size recorded; a hidden one gets the one Resize.
        ((Shell) field(app, "myShell")).setSize(640, 520);
        SashForm sash = (SashForm) field(app, "mySashForm");
        sash.setWeights(new int[] { 40, 60 });
        // The weights are compared as the sash reports them rather than as the literal 40 and 60
        // passed in.
        int[] weights = sash.getWeights();
        // Lets the resize and sash events be handled before Exit saves the preferences.
        runPostedEvents();
        exit(app);

        WhoseTurnIsIt next = start();

        assertEquals(new Point(640, 520), ((Shell) field(next, "myShell")).getSize());
        assertArrayEquals(weights, ((SashForm) field(next, "mySashForm")).getWeights());
        exit(next);
    }
}
