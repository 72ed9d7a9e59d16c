/*
 * Checks the token in which the preferences keep the installed programs. Programs read back in
 * order with the same files from the current format, and a version 1 token, which has no game
 * files line, still finds each program's game files. An entry whose program or game files folder
 * is gone is dropped with its message.
 */
package com.alrolix.whoseturnisit.programs;

import static com.alrolix.whoseturnisit.TestSupport.installProgram;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrolix.whoseturnisit.Messages;
import com.alrolix.whoseturnisit.TestSupport;

import java.io.File;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The installed programs, as the preferences keep them in one token.
 */
class InstalledProgramManagerTest {

    @TempDir
    File myRoot;

    @BeforeAll
    static void setUp() {
        TestSupport.setUpApplication();
    }

    @Test
    void aTokenReadsBackIntoTheSamePrograms() throws Exception {
        // A null token starts a manager with no programs.
        InstalledProgramManager manager = new InstalledProgramManager(null);
        InstalledProgram first = installProgram(myRoot, "CM One");
        manager.add(first);
        manager.add(installProgram(myRoot, "CM Two"));

        InstalledProgramManager read = new InstalledProgramManager(
            InstalledProgramManager.createInstalledProgramsToken(manager));

        // No parser messages means every entry was valid.
        assertEquals("", read.getParserMessages());
        assertEquals(2, read.getInstalledPrograms().size());
        InstalledProgram copy = read.lookupProgramByName("CM One");
        assertEquals(first.getSelectedExeFile(), copy.getSelectedExeFile());
        assertEquals(first.getGameFilesDir(), copy.getGameFilesDir());
        // The icon path reads back absolute, whatever form installProgram gave it.
        assertEquals(first.getIconFile().getAbsoluteFile(), copy.getIconFile());
        // Programs keep the order they were added in.
        assertEquals("CM Two", read.getInstalledPrograms().get(1).getName());
    }

    @Test
    void aVersionOneTokenFindsTheGameFilesBesideTheProgram() throws Exception {
        InstalledProgram program = installProgram(myRoot, "CM Old");
        // Version 1, one program, three lines: name, icon path and program path.
        String token = "1\r\n1\r\nCM Old\r\n" + TestSupport.ICON.getAbsolutePath() + "\r\n"
            + program.getSelectedExeFile().getAbsolutePath() + "\r\n";

        InstalledProgramManager read = new InstalledProgramManager(token);

        assertEquals("", read.getParserMessages());
        // The game files folder is worked out from the program's location and matches the one
        // installProgram laid out.
        assertEquals(program.getGameFilesDir(), read.lookupProgramByName("CM Old").getGameFilesDir());
    }

    @Test
    void entriesWhoseProgramOrGameFilesAreGoneAreDroppedWithTheirMessage() throws Exception {
        InstalledProgram kept = installProgram(myRoot, "CM Kept");
        String exe = kept.getSelectedExeFile().getAbsolutePath();
        String gameFiles = kept.getGameFilesDir().getAbsolutePath();
        // Version 2, three programs of four lines each: name, an empty icon line, program path and
        // game files folder. The second has no program file and the third no game files folder.
        String token = "2\r\n3\r\n"
            + "CM Kept\r\n\r\n" + exe + "\r\n" + gameFiles + "\r\n"
            + "No Exe\r\n\r\n" + myRoot + "/missing.exe\r\n" + gameFiles + "\r\n"
            + "No Dir\r\n\r\n" + exe + "\r\n" + myRoot + "/missing\r\n";

        InstalledProgramManager read = new InstalledProgramManager(token);

        // Only the complete entry survives.
        assertEquals(1, read.getInstalledPrograms().size());
        assertEquals("CM Kept", read.getInstalledPrograms().get(0).getName());
        String messages = read.getParserMessages();
        // Each kind of failure adds its own message to the parser messages.
        assertTrue(messages.contains(Messages.getString("InstalledProgramManager.Error.InvalidExePath")), messages);
        assertTrue(messages.contains(Messages.getString("InstalledProgramManager.Error.InvalidGamePath")), messages);
    }
}
