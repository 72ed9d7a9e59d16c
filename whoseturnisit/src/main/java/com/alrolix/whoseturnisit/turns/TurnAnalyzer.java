package com.alrolix.whoseturnisit.turns;

import com.alrolix.lcommon.util.Pair;
import com.alrolix.lcommon.util.file.FileHelper;
import com.alrolix.lcommon.util.logging.ILogging;
import com.alrolix.whoseturnisit.programs.InstalledProgram;

import java.io.File;
import java.io.FileFilter;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Map;
import java.util.TreeMap;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class TurnAnalyzer {

	private static Pattern theTurnFileParsePattern;

	private Vector<PBEMGame> myTurnGames;

	private Vector<PBEMGame> myOpponentsTurnGames;

	private ILogging myLogger;
	
	private static final String REG_EX_PATTERN = "(\\d+)$";

	public TurnAnalyzer(InstalledProgram installedProgram, ILogging logger) {
		myLogger = logger;

		if (!installedProgram.getGameFilesDir().exists()
				|| !installedProgram.getGameFilesDir().isDirectory()) {
			throw new IllegalArgumentException(
					"The passed in directory '" + installedProgram.getGameFilesDir().toString()
							+ "' does not exist or is not a directory.");
		}

		File incomingDirectory = installedProgram.getIncomingEmailDir();

		File outgoingDirectory = installedProgram.getOutgoingEmailDir();

		if (!incomingDirectory.exists() || !incomingDirectory.isDirectory()) {
			throw new IllegalArgumentException(
					"Unable to find the 'Incoming Email' directory");
		}

		if (!outgoingDirectory.exists() || !outgoingDirectory.isDirectory()) {
			throw new IllegalArgumentException(
					"Unable to find the 'Outgoing Email' directory");
		}

		// Keyed by game name, so incoming and outgoing files with the same name merge into one
		// game, and games come out in name order. Incoming files are added first; since
		// Collections.sort is stable, turns the comparator ranks equal keep incoming before
		// outgoing.
		TreeMap<String, Vector<Turn>> gameMap = new TreeMap<String, Vector<Turn>>();

		// look through the turns sent from the other player to you.
		findGameTurnFiles(incomingDirectory, gameMap, true, myLogger);

		// look through the turns that you have sent to the other players.
		findGameTurnFiles(outgoingDirectory, gameMap, false, myLogger);

		// convert the TreeMap of games into a list of games.
		myTurnGames = new Vector<PBEMGame>();
		myOpponentsTurnGames = new Vector<PBEMGame>();

		for (Map.Entry<String, Vector<Turn>> game : gameMap.entrySet()) {
			// sort the turns from oldest to newest.
			Collections.sort(game.getValue(), new Turn.TurnNumberComparator());

			// a game is "yourTurn" if its last turn was sent by the other
			// player.
			boolean isYourTurn = game.getValue().lastElement()
					.isIncomingTurn();

			// Every map entry holds at least one turn, so lastElement above never sees an empty
			// list.
			PBEMGame thisGame = new PBEMGame(installedProgram, game.getKey(),
					game.getValue(), isYourTurn);

			if (isYourTurn) {
				myTurnGames.add(thisGame);
			} else {
				myOpponentsTurnGames.add(thisGame);
			}
		}

	}

	public static void findGameTurnFiles(File turnDirectory,
			TreeMap<String, Vector<Turn>> games, boolean isIncomingDirectory,
			ILogging logger) {

		// find all game files in this directory that match the passed in file
		// filter.
		File[] filesInDirectory = turnDirectory.listFiles(new EmailFileFilter());

		for (int i = 0; i < filesInDirectory.length; i++) {
			File turnFile = filesInDirectory[i];

			// Files whose names end without digits, or with more digits than an int holds, give
			// null and are skipped.
			Pair<String, Integer> gameNameData = parseTurnFileName(FileHelper
					.getFileName(turnFile), logger);

			if (gameNameData != null) {
				addTurnToGameCollection(games, turnFile, gameNameData,
						isIncomingDirectory);
			}
		}
	}

	/**
	 * Adds one Turn to the game's list, creating the list on the game's first file.
	 */
	private static void addTurnToGameCollection(
			TreeMap<String, Vector<Turn>> games, File turnFile,
			Pair<String, Integer> gameNameData, boolean isIncoming) {
		// if the games map already
		// contains an array of turn
		// files for this game, add
		// the current file to the
		// array.
		if (games.containsKey(gameNameData.left)) {
			games.get(gameNameData.left).add(
					new Turn(turnFile, gameNameData.right.intValue(), isIncoming));
		} else {
			// if the games map
			// does not contain an
			// array of turn files
			// for this game:
			// create a new array.
			Vector<Turn> turnArray = new Vector<Turn>();
			// add this turn file
			// to the new array of
			// turns for this
			// game.
			turnArray.add(new Turn(turnFile, gameNameData.right.intValue(),
					isIncoming));
			// add this array of
			// turn files for
			// this game to the
			// games map.
			games.put(gameNameData.left, turnArray);
		}
	}

	/**
	 * Helper Method: given a turn file name, find the name of the particular
	 * game the game turn file belongs to and the turn number.
	 * 
	 * @param turnFileName
	 *            - the file name of the game turn file to parse.
	 * @return a pair which derived from the passed in turn file name - a game
	 *         name that the game turn file belongs to - a game turn number. If
	 *         no matching turn number is found, null will be returned.
	 */
	public static Pair<String, Integer> parseTurnFileName(String turnFileName, ILogging logger) {
		// construct a turn file pattern matcher for the passed in file name.
		Matcher match = getTurnFileParsePattern().matcher(turnFileName);

		// if no digits were found at the end of the filename, then the file
		// isn't a turn
		// scenario file.
		if (!match.find()) {
			log(logger, "    no match (" + turnFileName + ")" );
			return null;
		}

		// get the digits matched.
		String digits = match.group(0);
		// A name of "~Campaign 12" gives digits "12", turn 12 and game "Campaign".
		Integer turnNumber = null;

		// attempt to parse the digits. If they can't be parsed, return null.
		try {
			// A digit run that overflows an int, such as "99999999999", throws here.
			turnNumber = Integer.parseInt(digits);
		} catch (NumberFormatException nfe) {
			log(logger, "    no turn number (" + digits + " from " + turnFileName + ")");
			// if the digits found at the end of the filename aren't a number,
			// then something is wrong.
			return null;
		}

		// get the game name by removing the turn number from the file
		// name (and a leading ~ if present).
		int startIndex = 0;

		// Dropping a leading "~" puts "~Game 3" and "Game 3" in the same game.
		if (turnFileName.startsWith("~")) {
			startIndex = 1;
		}

		// Trim removes the space that usually separates the name from the turn number.
		String gameName = turnFileName.substring(startIndex, turnFileName
				.length()
				- digits.length()).trim();

		return new Pair<String, Integer>(gameName, turnNumber);
	}

	/**
	 * Compiles the pattern once on first use and reuses it for every file name.
	 */
	private static Pattern getTurnFileParsePattern() {
		// create a new pattern if an instance of one doesn't exist yet.
		if (theTurnFileParsePattern == null) {
			theTurnFileParsePattern = Pattern.compile(REG_EX_PATTERN);
		}
		// return the pattern.
		return theTurnFileParsePattern;
	}

	/**
	 * Returns the analyzer's own list, so changes by callers show up here.
	 */
	public AbstractList<PBEMGame> getYourTurnGames() {
		return myTurnGames;
	}

	public AbstractList<PBEMGame> getOpponentsTurnGames() {
		return myOpponentsTurnGames;
	}

	private static void log( ILogging logger, String message ) {
		
		// With no logger, nothing is printed to the console either.
		if ( logger == null ) {
			return;
		}
		
		logger.log( message );
		
		// also write to the console.
		System.out.println( message );
		
	}
	
	/**
	 * Accepts only names ending in ".ema", in any letter case.
	 */
	private static class EmailFileFilter implements FileFilter {

		private static final String EXT_EMA = ".ema";
		
		@Override
		public boolean accept(File pathname) {
			
			boolean isMatch = false;
			
			if ( pathname.getName().toLowerCase().endsWith( EXT_EMA ) ) {
				isMatch = true;
			}
			
			
			return isMatch;
		}
		
	}
	
}
