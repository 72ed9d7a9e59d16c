package com.alrolix.whoseturnisit;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;
import com.alrolix.lcommon.jfaceutil.logging.GUIApplicationLog;
import com.alrolix.whoseturnisit.preferences.WhoseTurnIsItPreferences;
import com.alrolix.whoseturnisit.programs.InstalledProgram;
import com.alrolix.whoseturnisit.programs.InstalledProgramManager;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;

import org.apache.commons.io.FileUtils;
import org.eclipse.swt.widgets.Display;

/**
 * Test set-up shared by the tests: the display and log the program's classes expect, and game
 * folders with turn files in them.
 */
public final class TestSupport {

    public static final File ICON = new File("src/main/resources/com/alrolix/whoseturnisit/images/app16.gif");

    private static int theAppDirCount;

    /**
     * Creates the display and the application log, and gives each call its own application
     * folder (so its own preferences file) under the test home.
     */
    public static Display setUpApplication() {
        Display display = Display.getDefault();
        GUIApplicationPolicy.setCompanyDirName(null);
        GUIApplicationPolicy.setApplicationLogName("test.log");
        GUIApplicationPolicy.setApplicationDirName("app" + ++theAppDirCount);
        if (GUIApplicationPolicy.getLog() == null) {
            GUIApplicationPolicy.setLog(new GUIApplicationLog("tests"));
        }
        return display;
    }

    /** Creates &lt;root&gt;/&lt;name&gt;/Game Files with its two e-mail folders and a program file. */
    public static InstalledProgram installProgram(File root, String name) throws IOException {
        File install = new File(root, name);
        File gameFiles = new File(install, "Game Files");
        new File(gameFiles, "Incoming Email").mkdirs();
        new File(gameFiles, "Outgoing Email").mkdirs();
        File exe = new File(install, "game.sh");
        exe.createNewFile();
        return new InstalledProgram(name, ICON, exe, gameFiles);
    }

    /**
     * Points the application folder at the program's own, as WhoseTurnIsIt does, empties it, and
     * returns preferences in it that install the programs; the caller saves them.
     */
    public static WhoseTurnIsItPreferences programPreferences(InstalledProgramManager programs) throws IOException {
        GUIApplicationPolicy.setCompanyDirName("ExampleVendor");
        GUIApplicationPolicy.setApplicationDirName("WhoseTurnIsIt");
        FileUtils.deleteDirectory(GUIApplicationPolicy.getApplicationDirectory());
        WhoseTurnIsItPreferences saved = new WhoseTurnIsItPreferences();
        saved.setStringProperty(WhoseTurnIsItPreferences.PREF_GAME_INSTALLS,
            InstalledProgramManager.createInstalledProgramsToken(programs));
        return saved;
    }

    /** Writes a turn file whose last change lies the given number of minutes back. */
    public static File turn(File dir, String name, long minutesOld) throws IOException {
        dir.mkdirs();
        File file = new File(dir, name);
        Files.writeString(file.toPath(), name);
        file.setLastModified(System.currentTimeMillis() - minutesOld * 60 * 1000);
        return file;
    }

    private TestSupport() {
    }
}
