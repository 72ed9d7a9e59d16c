/*
 * Checks WhoseTurnIsItPreferences across a save and a new instance: the opponent list and each
 * opponent's last share folders survive. An entry whose incoming folder is gone is skipped without
 * losing the entries after it, and a bad date pattern falls back to the locale's short date-time
 * format.
 */
package com.alrolix.whoseturnisit.preferences;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.alrolix.lcommon.util.Pair;
import com.alrolix.whoseturnisit.TestSupport;

import java.io.File;
import java.text.DateFormat;
import java.util.Locale;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * The program's preferences across a save and a fresh start.
 */
class WhoseTurnIsItPreferencesTest {

    @TempDir
    File myRoot;

    @BeforeEach
    void setUp() {
        // Runs before every test rather than once, since each test creates preferences against the
        // application set up here.
        TestSupport.setUpApplication();
    }

    @Test
    void opponentsAndTheirLastShareFoldersSurviveARestart() throws Exception {
        File in = new File(myRoot, "for Ann");
        File out = new File(myRoot, "for Bob");
        in.mkdirs();
        out.mkdirs();
        WhoseTurnIsItPreferences preferences = new WhoseTurnIsItPreferences();
        preferences.setOpponentsList(new String[] { "Bob", "Cy" });
        // Stores the incoming and then the outgoing share folder for one opponent.
        preferences.setLastShareDirs("Bob", in.getPath(), out.getPath());
        preferences.save();

        // A new instance reads the saved values back, standing in for a restart.
        WhoseTurnIsItPreferences restarted = new WhoseTurnIsItPreferences();

        assertArrayEquals(new String[] { "Bob", "Cy" }, restarted.getOpponentList());
        Pair<String, String> dirs = restarted.getLastSharedDirs("Bob");
        assertEquals(in.getPath(), dirs.left);
        assertEquals(out.getPath(), dirs.right);
        // The opponent is also found from the outgoing folder alone.
        assertEquals("Bob", restarted.getOpponentUsing(out));
    }

    @Test
    void anOpponentWhoseIncomingFolderIsGoneIsDroppedAndTheNextIsStillRead() throws Exception {
        File out = new File(myRoot, "out");
        out.mkdirs();
        WhoseTurnIsItPreferences preferences = new WhoseTurnIsItPreferences();
        // Version 1 with two entries of three CRLF lines each: opponent, incoming folder and
        // outgoing folder. Bob's incoming folder was never created.
        preferences.setStringProperty(WhoseTurnIsItPreferences.PREF_OPPONENT_SHARE_DIRS, "1\r\n2\r\n"
            + "Bob\r\n" + new File(myRoot, "gone") + "\r\n" + out + "\r\n"
            + "Cy\r\n" + myRoot + "\r\n" + out + "\r\n");

        // Bob is dropped, and Cy, listed after him, still parses, so the reader keeps its place
        // past a bad entry.
        assertNull(preferences.getLastSharedDirs("Bob"));
        Pair<String, String> dirs = preferences.getLastSharedDirs("Cy");
        // The root itself serves as Cy's incoming folder because it exists.
        assertEquals(myRoot.getPath(), dirs.left);
        assertEquals(out.getPath(), dirs.right);
    }

    @Test
    void anInvalidDatePatternFallsBackToTheLocaleFormat() {
        WhoseTurnIsItPreferences preferences = new WhoseTurnIsItPreferences();
        // The letter q is not a SimpleDateFormat pattern letter, so this pattern cannot be used.
        preferences.setDateFormat("yyyy-qq");

        // Builds the expected fallback from the same system properties that give the default
        // locale.
        Locale locale = new Locale(System.getProperty("user.language"), System.getProperty("user.country", ""));
        // DateFormat compares by pattern and symbols, so a new short date-time instance equals the
        // fallback.
        assertEquals(DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, locale),
            preferences.getDateFormat());
    }
}
