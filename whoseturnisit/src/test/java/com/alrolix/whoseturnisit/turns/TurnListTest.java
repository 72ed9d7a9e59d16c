/*
 * Checks the main window's turn tables. Rows follow the table's sort columns, the age column
 * switches format by how old the last turn is, and the icon column marks managed games as good,
 * warned or late around a threshold. Games are built from single incoming turn files aged a given
 * number of minutes under a temporary program.
 */
package com.alrolix.whoseturnisit.turns;

import static com.alrolix.whoseturnisit.TestSupport.installProgram;
import static com.alrolix.whoseturnisit.TestSupport.turn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrolix.lcommon.swtutil.widgets.MultiSortTable;
import com.alrolix.lcommon.swtutil.widgets.MultiSortTableColumn;
import com.alrolix.whoseturnisit.TestSupport;
import com.alrolix.whoseturnisit.WhoseTurnIsIt;
import com.alrolix.whoseturnisit.filemanagement.FileManagedGame;
import com.alrolix.whoseturnisit.filemanagement.GameFileManager;
import com.alrolix.whoseturnisit.images.ImageLoader;
import com.alrolix.whoseturnisit.preferences.WhoseTurnIsItPreferences;
import com.alrolix.whoseturnisit.programs.InstalledProgram;
import com.alrolix.whoseturnisit.programs.InstalledProgramManager;

import java.io.File;
import java.lang.reflect.Method;
import java.util.Vector;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The turn lists of the main window: their sort order, turn ages and lateness icons.
 */
class TurnListTest {

    @TempDir
    File myRoot;

    /**
     * Builds a one-turn game whose turn file is minutesOld minutes old.
     */
    private static PBEMGame game(InstalledProgram program, String name, long minutesOld) throws Exception {
        Vector<Turn> turns = new Vector<Turn>();
        turns.add(new Turn(turn(program.getIncomingEmailDir(), name + " 1.ema", minutesOld), 1, true));
        return new PBEMGame(program, name, turns, true);
    }

    @Test
    void rowsAreOrderedByTheTablesSortColumns() throws Exception {
        Shell shell = new Shell(TestSupport.setUpApplication());
        InstalledProgram program = installProgram(myRoot, "CM");
        MultiSortTable table = new MultiSortTable(shell, SWT.NONE);
        MultiSortTableColumn name = new MultiSortTableColumn(table, SWT.LEFT);
        name.setData(PBEMGameLabelProvider.COLUMN_INDEX_GAME_NAME);
        MultiSortTableColumn age = new MultiSortTableColumn(table, SWT.LEFT);
        age.setData(PBEMGameLabelProvider.COLUMN_INDEX_AGE);
        // Age sorts descending, so the oldest game comes first, and name sorts ascending.
        age.setSort(SWT.DOWN);
        name.setSort(SWT.UP);
        // Age is listed first, which makes it the primary key with name breaking ties.
        table.setSortDisplay(new MultiSortTableColumn[] { age, name });
        TableViewer viewer = new TableViewer(table);
        // The lateness test below probes ages of 23, 25 and just over 48 hours against this 24.
        viewer.setLabelProvider(new PBEMGameLabelProvider(null, 24));
        viewer.setContentProvider(new PBEMGameContentProvider(viewer));
        Vector<PBEMGame> games = new Vector<PBEMGame>();
        games.add(game(program, "Alpha", 5));
        // Charlie is added before Bravo so that only the name sort can put Bravo first.
        games.add(game(program, "Charlie", 120));
        games.add(game(program, "Bravo", 120));
        // Bravo gets Charlie's exact timestamp, so their ages tie and the name column decides.
        long sameTime = games.get(1).getLastTurn().getTurnFile().lastModified();
        games.get(2).getLastTurn().getTurnFile().setLastModified(sameTime);

        viewer.setInput(games);

        // Bravo and Charlie, two hours old, come before Alpha, five minutes old, with Bravo ahead
        // of Charlie by name.
        assertEquals("Bravo", table.getItem(0).getText(0));
        assertEquals("Charlie", table.getItem(1).getText(0));
        assertEquals("Alpha", table.getItem(2).getText(0));
        shell.dispose();
    }

    @Test
    void theAgeTextShowsSecondsUnderTenMinutesAndDaysFromADay() throws Exception {
        TestSupport.setUpApplication();
        InstalledProgram program = installProgram(myRoot, "CM");
        PBEMGameLabelProvider labels = new PBEMGameLabelProvider(null, 24);
        int age = PBEMGameLabelProvider.COLUMN_INDEX_AGE;

        // Under ten minutes the age shows hours, minutes and seconds. The patterns allow a minute
        // of slack, so 5 minutes may read 0:04 or 0:05, and 11 minutes reads 0:10 or 0:11 without
        // seconds.
        assertTrue(labels.getColumnText(game(program, "A", 5), age).matches("0:0[45]:\\d\\d"));
        assertTrue(labels.getColumnText(game(program, "B", 11), age).matches("0:1[01]"));
        // At 25 hours the age reads as one day plus 1:0x.
        assertTrue(labels.getColumnText(game(program, "C", 25 * 60), age).matches("1d 1:0\\d"));
    }

    /**
     * Reads the colour of the top-left pixel through the palette, so images loaded separately can
     * be compared by colour.
     */
    private static RGB colour(Image image) {
        ImageData data = image.getImageData();
        return data.palette.getRGB(data.getPixel(0, 0));
    }

    @Test
    void managedGamesAreGoodWarnedOrLateAroundTheThreshold() throws Exception {
        TestSupport.setUpApplication();
        InstalledProgram program = installProgram(myRoot, "CM");
        File share = new File(myRoot, "share");
        share.mkdirs();
        InstalledProgramManager programs = new InstalledProgramManager(null);
        programs.add(program);
        // Nulls for the token and the archive and notes paths give an empty manager that only
        // collects the three games.
        GameFileManager managed = new GameFileManager(programs, null, null, null);
        // All three games may share one existing folder, since the test never moves their files.
        for (String name : new String[] { "Good", "Warned", "Late" }) {
            managed.add(new FileManagedGame(name, program, share, share));
        }
        // The program reads its installed and managed games from the saved preferences.
        WhoseTurnIsItPreferences saved = TestSupport.programPreferences(programs);
        saved.setStringProperty(WhoseTurnIsItPreferences.PREF_MANAGED_GAMES,
            GameFileManager.createManagedGamesToken(managed));
        saved.save();
        // The application is built without opening its window.
        WhoseTurnIsIt app = new WhoseTurnIsIt(new String[0]);
        // The private manager setup is called through reflection so the application loads the
        // saved programs and managed games.
        Method initialize = WhoseTurnIsIt.class.getDeclaredMethod("initalizeManagers");
        initialize.setAccessible(true);
        initialize.invoke(app);
        // Given the application, the label provider can tell managed games from others.
        PBEMGameLabelProvider labels = new PBEMGameLabelProvider(app, 24);
        int icon = PBEMGameLabelProvider.COLUMN_INDEX_GAME_ICON;

        // 23 hours is under the threshold, so the icon shows good.
        assertEquals(colour(ImageLoader.loadImage(ImageLoader.IMAGE_TURN_GOOD)),
            colour(labels.getColumnImage(game(program, "Good", 23 * 60), icon)));
        // 25 hours is past the threshold, so the icon warns.
        assertEquals(colour(ImageLoader.loadImage(ImageLoader.IMAGE_TURN_WARNING)),
            colour(labels.getColumnImage(game(program, "Warned", 25 * 60), icon)));
        // One minute past 48 hours, twice the threshold, the icon shows late.
        assertEquals(colour(ImageLoader.loadImage(ImageLoader.IMAGE_TURN_LATE)),
            colour(labels.getColumnImage(game(program, "Late", 48 * 60 + 1), icon)));
        // Other is not managed, so it gets the unmanaged icon whatever its age.
        assertEquals(colour(ImageLoader.loadImage(ImageLoader.IMAGE_TURN_UNMANAGED)),
            colour(labels.getColumnImage(game(program, "Other", 1), icon)));
    }
}
