/*
 * Checks that TurnAnalyzer reads an installed program's incoming and outgoing email folders and
 * groups the turn files into games by name. Each game then lands in the user's list or the
 * opponents' list, depending on which side sent the newest turn. It also checks that a program
 * whose incoming folder is gone is refused when the analyzer is built.
 */
package com.alrolix.whoseturnisit.turns;

import static com.alrolix.whoseturnisit.TestSupport.installProgram;
import static com.alrolix.whoseturnisit.TestSupport.turn;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;
import com.alrolix.whoseturnisit.TestSupport;
import com.alrolix.whoseturnisit.programs.InstalledProgram;

import java.io.File;
import java.util.List;
import java.util.stream.Collectors;

import org.junit.jupiter.api.BeforeAll;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

/**
 * Refresh: the turn files of an installed program split into your turns and your opponents'.
 */
class TurnAnalyzerTest {

    @TempDir
    File myRoot;

    @BeforeAll
    static void setUp() {
        TestSupport.setUpApplication();
    }

    /**
     * Lists a game's turn numbers in the order the game holds them.
     */
    private static List<Integer> turnNumbers(PBEMGame game) {
        return game.getTurns().stream().map(Turn::getTurnNumber).collect(Collectors.toList());
    }

    @Test
    void splitsGamesByWhoSentTheNewestTurn() throws Exception {
        InstalledProgram program = installProgram(myRoot, "CM");
        File in = program.getIncomingEmailDir();
        File out = program.getOutgoingEmailDir();
        // Alpha's newest turn is the incoming 3 (60 minutes old) against the user's 2 (90 minutes
        // old), so it is the user's turn. Bravo's newest is the user's own 10 (30 minutes old), so
        // it waits on the opponent. In both games the newest file is also the highest-numbered.
        turn(in, "Alpha 3.ema", 60);
        turn(out, "~Alpha 2.ema", 90);
        turn(in, "Bravo 9.ema", 60);
        turn(out, "~Bravo 10.ema", 30);
        // Neither file becomes a game: Charlie's does not end in .ema, and Delta's has no turn
        // number.
        turn(in, "Charlie 4.txt", 5);
        turn(in, "Delta.ema", 5);

        // The whole scan happens here, and the getters below only return its result.
        TurnAnalyzer analyzer = new TurnAnalyzer(program, GUIApplicationPolicy.getLog());

        List<PBEMGame> yours = analyzer.getYourTurnGames();
        List<PBEMGame> theirs = analyzer.getOpponentsTurnGames();
        assertEquals(1, yours.size());
        assertEquals(1, theirs.size());
        PBEMGame alpha = yours.get(0);
        assertEquals("Alpha", alpha.getName());
        // Turns from both folders are merged into one game and held in ascending turn number.
        assertEquals(List.of(2, 3), turnNumbers(alpha));
        assertTrue(alpha.isYourTurn());
        assertEquals(program, alpha.playedWith());
        PBEMGame bravo = theirs.get(0);
        assertEquals("Bravo", bravo.getName());
        assertEquals(List.of(9, 10), turnNumbers(bravo));
        // The last turn is the user's outgoing file, whose name keeps the tilde prefix.
        assertEquals("~Bravo 10.ema", bravo.getLastTurn().getTurnFile().getName());
    }

    @Test
    void refusesAProgramWhoseIncomingEmailFolderIsGone() throws Exception {
        InstalledProgram program = installProgram(myRoot, "CM");
        // The folder is empty, so delete removes it.
        program.getIncomingEmailDir().delete();

        assertThrows(IllegalArgumentException.class,
            () -> new TurnAnalyzer(program, GUIApplicationPolicy.getLog()));
    }
}
