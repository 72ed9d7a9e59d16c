/*
 * Checks how GameFileManager saves and reads its managed games as a token, moves turn files
 * between a program's email folders and a game's share folders on each refresh, and zips a game's
 * archived turns and notes. Each test builds a fresh program named CM and a share folder pair
 * under a temporary root. The setup also makes an empty notes folder and picks an archive path,
 * and the manager fills the archive with one subfolder per share folder as turns pass through.
 */
package com.alrolix.whoseturnisit.filemanagement;

import static com.alrolix.whoseturnisit.TestSupport.installProgram;
import static com.alrolix.whoseturnisit.TestSupport.turn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;
import com.alrolix.whoseturnisit.Messages;
import com.alrolix.whoseturnisit.TestSupport;
import com.alrolix.whoseturnisit.programs.InstalledProgram;
import com.alrolix.whoseturnisit.programs.InstalledProgramManager;
import com.alrolix.whoseturnisit.turns.TurnAnalyzer;

import java.io.File;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;
import java.util.zip.ZipFile;

import org.eclipse.core.runtime.NullProgressMonitor;
import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Managed games: their saved token, the moving of turn files on refresh, and archiving.
 */
class GameFileManagerTest {

    /**
     * JUnit gives each test its own empty folder, so files left by one test never reach another.
     */
    @TempDir
    File myRoot;

    private InstalledProgramManager myPrograms;
    private InstalledProgram myProgram;
    private File myShareIn;
    private File myShareOut;
    private File myArchive;
    private File myNotes;

    @BeforeAll
    static void setUpApplication() {
        TestSupport.setUpApplication();
    }

    @BeforeEach
    void setUp() throws Exception {
        // A null token gives a manager with no saved programs; the one built below is then added
        // by hand.
        myPrograms = new InstalledProgramManager(null);
        myProgram = installProgram(myRoot, "CM");
        myPrograms.add(myProgram);
        // The game's turns arrive through the "for Ann" folder, and its own turns are shared
        // through "for Bob".
        myShareIn = new File(myRoot, "share/CM Ann vs Bob/for Ann");
        myShareOut = new File(myRoot, "share/CM Ann vs Bob/for Bob");
        myShareIn.mkdirs();
        myShareOut.mkdirs();
        // Left uncreated, because the refresh and archive steps fill it with "for Ann" and "for
        // Bob" subfolders named after the share folders.
        myArchive = new File(myRoot, "archive");
        myNotes = new File(myRoot, "notes");
        myNotes.mkdirs();
    }

    /**
     * Passing the token of an earlier manager rebuilds its games, while null starts with none.
     */
    private GameFileManager manager(String token) {
        return new GameFileManager(myPrograms, token, myArchive.getPath(), myNotes.getPath());
    }

    private GameFileManager managerOfG() {
        GameFileManager manager = manager(null);
        manager.add(new FileManagedGame("G", myProgram, myShareIn, myShareOut));
        return manager;
    }

    /**
     * A folder that does not exist lists as null and counts as empty; sorting keeps the assertions
     * free of the file system's listing order.
     */
    private static List<String> names(File dir) {
        String[] names = dir.list();
        return names == null ? List.of() : List.of(names).stream().sorted().collect(Collectors.toList());
    }

    /** One refresh as the program runs it: analyse the turns, then move the managed games' files. */
    private void refresh(GameFileManager manager) {
        // The analyzer scans the program's folders when it is built, so it must come before the
        // move, which acts on the split it found.
        TurnAnalyzer analyzer = new TurnAnalyzer(myProgram, GUIApplicationPolicy.getLog());
        manager.moveTurnFiles(analyzer.getYourTurnGames(), analyzer.getOpponentsTurnGames());
    }

    @Test
    void theManagedGamesTokenReadsBack() {
        // Writes the games of one manager to a token and builds a second manager from it.
        GameFileManager read = manager(GameFileManager.createManagedGamesToken(managerOfG()));

        // An empty string means the token parsed with no warnings.
        assertEquals("", read.getParseMessages());
        FileManagedGame game = read.findGameByName("G");
        assertEquals(myProgram, game.getProgram());
        // The share folders read back as absolute paths, even though the original game held them
        // as given.
        assertEquals(myShareIn.getAbsoluteFile(), game.getSharedIncommingDirectory());
        assertEquals(myShareOut.getAbsoluteFile(), game.getSharedOutgoingDirectory());
    }

    @Test
    void aMissingProgramOrShareFolderGivesItsWarning() {
        // Version 1 with two games, each taking four CRLF lines: name, program name, incoming
        // share and outgoing share. G1 names a program that is not installed, and G2's incoming
        // share does not exist.
        String token = "1\r\n2\r\n"
            + "G1\r\nGone\r\n" + myShareIn + "\r\n" + myShareOut + "\r\n"
            + "G2\r\nCM\r\n" + myRoot + "/nowhere\r\n" + myShareOut + "\r\n";

        GameFileManager read = manager(token);

        // Both bad entries are dropped, so nothing is left to manage.
        assertFalse(read.hasGamesToManage());
        String messages = read.getParseMessages();
        // The missing-program message takes the program name first and then the game name.
        assertTrue(messages.contains(Messages.getFormattedString(
            "GameFileManager.Error.UnableToFindInstalledProgram", "Gone", "G1")), messages);
        assertTrue(messages.contains(Messages.getFormattedString(
            "GameFileManager.Error.InvalidIncomingShare", "G2")), messages);
    }

    @Test
    void refreshBringsInTheOpponentsTurnAndSharesYourOwn() throws Exception {
        GameFileManager manager = managerOfG();
        // Ages are in minutes. G 1 (two hours) is older than the user's ~G 2 (one hour), which is
        // already shared, and the opponent's G 3 (ten minutes) waiting in the share is the newest.
        turn(myProgram.getIncomingEmailDir(), "G 1.ema", 120);
        turn(myProgram.getOutgoingEmailDir(), "~G 2.ema", 60);
        turn(myShareOut, "~G 2.ema", 60);
        turn(myShareIn, "G 3.ema", 10);
        // Another game whose name starts with this one's keeps its turn.
        turn(myProgram.getIncomingEmailDir(), "G Two 5.ema", 60);

        // The first refresh finds it is the user's turn and brings in the newer opponent turn.
        refresh(manager);

        // G 3 is copied in from the share and the older G 1 leaves the incoming folder. G Two 5
        // stays, so the game is matched by its full name and not by a prefix.
        assertEquals(List.of("G 3.ema", "G Two 5.ema"), names(myProgram.getIncomingEmailDir()));
        // A copy of each turn brought in is archived under the incoming share's folder name.
        assertEquals(List.of("G 3.ema"), names(new File(myArchive, "for Ann")));

        // The user's reply, one minute old, is now newer than G 3, so the next refresh sees the
        // opponent's turn.
        turn(myProgram.getOutgoingEmailDir(), "~G 4.ema", 1);
        refresh(manager);

        // The new turn replaces ~G 2 in the outgoing share, and only it is left in the program's
        // outgoing folder. It is also archived under "for Bob", and the incoming share keeps G 3
        // untouched.
        assertEquals(List.of("~G 4.ema"), names(myShareOut));
        assertEquals(List.of("~G 4.ema"), names(myProgram.getOutgoingEmailDir()));
        assertEquals(List.of("~G 4.ema"), names(new File(myArchive, "for Bob")));
        assertEquals(List.of("G 3.ema"), names(myShareIn));
    }

    /**
     * Seeds both archive subfolders, plus a notes file when asked, and archives G into a zip. It
     * then checks that all three source folders are emptied and returns the sorted base names of
     * the zip entries.
     */
    private List<String> archive(boolean withNotes) throws Exception {
        GameFileManager manager = managerOfG();
        turn(new File(myArchive, "for Ann"), "G 3.ema", 10);
        turn(new File(myArchive, "for Bob"), "~G 4.ema", 1);
        if (withNotes) {
            turn(myNotes, "G.txt", 1);
        }
        File zip = new File(myRoot, "G.zip");

        // A true result is the success report, checked before looking at the folders.
        assertTrue(manager.archiveGame(manager.findGameByName("G"), zip, new NullProgressMonitor()));

        assertEquals(List.of(), names(new File(myArchive, "for Ann")));
        assertEquals(List.of(), names(new File(myArchive, "for Bob")));
        assertEquals(List.of(), names(myNotes));
        try (ZipFile file = new ZipFile(zip)) {
            List<String> entries = Collections.list(file.entries()).stream()
                .map(e -> new File(e.getName()).getName()).sorted().collect(Collectors.toList());
            return entries;
        }
    }

    @Test
    void archivingZipsAndDeletesTheArchivedTurnsAndNotes() throws Exception {
        // Sorted by character code, the space in "G 3" (0x20) comes before the dot in "G.txt"
        // (0x2E), and the tilde (0x7E) puts "~G 4.ema" last.
        assertEquals(List.of("G 3.ema", "G.txt", "~G 4.ema"), archive(true));
    }

    @Test
    void aGameWithoutNotesIsArchivedToo() throws Exception {
        // Without a notes file the zip holds only the two turns, and archiving still succeeds.
        assertEquals(List.of("G 3.ema", "~G 4.ema"), archive(false));
    }

    @Test
    void aGameWithNoArchivedTurnsCannotBeArchived() {
        GameFileManager manager = managerOfG();

        // With both archive subfolders absent the call throws rather than returning false.
        assertThrows(IllegalStateException.class, () -> manager.archiveGame(
            manager.findGameByName("G"), new File(myRoot, "G.zip"), new NullProgressMonitor()));
    }

    @Test
    void sharedFolderNamesNameTheGameThePlayersAndWhomTheFolderIsFor() {
        StringBuilder incoming = new StringBuilder();
        StringBuilder outgoing = new StringBuilder();
        // Arguments are the incoming and outgoing builders, the program name and the two players.
        // The game folder is "CM Ann vs Bob", incoming is "for" the second player, and outgoing is
        // "for" the first.
        GameFileManager.generateStandardSharedDirNames(incoming, outgoing, "CM", "Ann", "Bob");
        assertEquals("CM Ann vs Bob" + File.separator + "for Bob", incoming.toString());
        assertEquals("CM Ann vs Bob" + File.separator + "for Ann", outgoing.toString());

        incoming.setLength(0);
        outgoing.setLength(0);
        // An empty program name drops the leading name and its space. An empty second player
        // leaves the incoming name as the bare game folder with no "for" part, while the outgoing
        // side still gets "for Ann".
        GameFileManager.generateStandardSharedDirNames(incoming, outgoing, "", "Ann", "");
        assertEquals("Ann vs ", incoming.toString());
        assertEquals("Ann vs " + File.separator + "for Ann", outgoing.toString());
    }
}
