package com.alrolix.whoseturnisit.filemanagement;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;
import com.alrolix.lcommon.util.Pair;
import com.alrolix.lcommon.util.file.FileHelper;
import com.alrolix.whoseturnisit.Messages;
import com.alrolix.whoseturnisit.WhoseTurnIsIt;
import com.alrolix.whoseturnisit.programs.InstalledProgram;
import com.alrolix.whoseturnisit.programs.InstalledProgramManager;
import com.alrolix.whoseturnisit.turns.PBEMGame;
import com.alrolix.whoseturnisit.turns.Turn;
import com.alrolix.whoseturnisit.turns.TurnAnalyzer;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.BufferedReader;
import java.io.File;
import java.io.FileFilter;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.StringReader;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.commons.io.FileUtils;
import org.eclipse.core.runtime.IProgressMonitor;

/**
 * Tracks the turn files of the games that are managed through shared
 * directories.
 * 
 */
public class GameFileManager
{
	private static final int SERIALIZE_TOKEN_VERSION = 1;
	/**
	 * Used both as the read chunk size and as the BufferedInputStream buffer size.
	 */
	static final int BUFFER = 2048;

	private Vector<FileManagedGame> myMangedGames;
	private String myParseWarnings;

	private InstalledProgramManager myInstalledProgramManager;

	private File myGameArchiveDir;
	private File myGameNotesDir;

	private static final String FOR_TOKEN = "for ";
	private static final String VS_TOKEN = " vs ";

	/**
	 * Create a new one based on a token.
	 * 
	 * @param programs the installed programs
	 * @param token the saved managed games token
	 * @param turnFileArchiveDir
	 * @param turnFileNotesDir
	 */
	public GameFileManager(InstalledProgramManager programs, String token,
			String turnFileArchiveDir, String turnFileNotesDir)
	{
		myInstalledProgramManager = programs;

		// Must run before anything reads myMangedGames, because parseToken is what creates the
		// list.
		myParseWarnings = parseToken(token);

		// A null or empty directory string leaves the field null. moveTurnFiles then skips
		// archiving.
		if ((turnFileArchiveDir != null)
				&& (turnFileArchiveDir.length() > 0))
		{
			myGameArchiveDir = new File(turnFileArchiveDir);
		}
		else
		{
			myGameArchiveDir = null;
		}
		if ((turnFileNotesDir != null)
				&& (turnFileNotesDir.length() > 0))
		{
			myGameNotesDir = new File(turnFileNotesDir);
		}
		else
		{
			myGameNotesDir = null;
		}
	}

	public InstalledProgramManager getInstalledProgramManager()
	{
		return myInstalledProgramManager;
	}

	/**
	 * Does the data file manager have this game?
	 * 
	 * @param game
	 *            to check
	 * @return true if it is managed, false if not
	 */
	public boolean isGameManaged(PBEMGame game)
	{
		if (game == null)
		{
			return false;
		}

		return isGameManaged(game.getName());
	}

	/**
	 * Does the data file manager have a game with this name?
	 * 
	 * @param gameName
	 *            to look for
	 * @return true if it does have this game, false if not.
	 */
	public boolean isGameManaged(String gameName)
	{
		boolean result = false;

		FileManagedGame found = findGameByName(gameName);

		if (found != null)
		{
			result = true;
		}

		return result;
	}

	/**
	 * Find a game with this name.
	 * 
	 * @param game
	 *            to look for
	 * @return the FileManagedGame with that name
	 */
	public FileManagedGame findGameByName(PBEMGame game)
	{
		if (game == null)
		{
			return null;
		}
		return findGameByName(game.getName());
	}

	/**
	 * The name has to be the full unique name of the game, not just a part of
	 * the name.
	 * 
	 * @param gameName
	 *            to look for
	 * @return the managed game with the specified name, or null if it could not
	 *         be found
	 */
	public FileManagedGame findGameByName(String gameName)
	{
		FileManagedGame result = null;
		if (hasGamesToManage())
		{
			for (Iterator<FileManagedGame> i = myMangedGames.iterator(); i
					.hasNext();)
			{
				FileManagedGame managed = i.next();

				// Matching is exact and case-sensitive on the full name. A null gameName matches
				// nothing.
				if (managed.getGameName().equals(gameName))
				{
					result = managed;
					break;
				}
			}
		}

		return result;
	}

	public boolean hasGamesToManage()
	{
		return myMangedGames != null && myMangedGames.size() > 0;
	}

	/**
	 * Returns the live list, so callers' changes alter the managed games directly.
	 */
	public AbstractList<FileManagedGame> getManagedGames()
	{
		return myMangedGames;
	}

	/**
	 * remove the specified game.
	 * 
	 * @param game
	 *            to remove
	 */
	public void remove(FileManagedGame game)
	{
		myMangedGames.remove(game);
	}

	/**
	 * Add the specified game to the data file manager.
	 * 
	 * @param game
	 *            to add
	 */
	public void add(FileManagedGame game)
	{
		myMangedGames.add(game);
	}

	/**
	 * Replace the old game with a new game. If the old game was not there, then
	 * add the new one.
	 * 
	 * @param oldGame
	 *            to replace
	 * @param newGame
	 *            to be added
	 */
	public void replace(FileManagedGame oldGame, FileManagedGame newGame)
	{
		int index = myMangedGames.indexOf(oldGame);

		if (index == -1)
		{
			add(newGame);
		}
		else
		{
			// Inserting at index pushes the old game to index + 1, so removing that slot keeps the
			// new game at the old position.
			myMangedGames.add(index, newGame);
			myMangedGames.remove(index + 1);
		}
	}

	/**
	 * Get any errors or warnings that may have occurred when the saved token
	 * was parsed.
	 * 
	 * @return parse warnings
	 */
	public String getParseMessages()
	{
		return myParseWarnings;
	}

	/**
	 * Move all turn files managed by this manager, so that all of the files are
	 * in the proper directories.
	 * 
	 * @param games a list of the previous games
	 * @param preferredGames a list of games that is searched first
	 */
	public void moveTurnFiles(AbstractList<PBEMGame> games,
		AbstractList<PBEMGame> preferredGames)
	{
		if ( WhoseTurnIsIt.isDetailLoggingOn() )
		{
			GUIApplicationPolicy.getLog().log("move turn files"); //$NON-NLS-1$
		}
		for(FileManagedGame game:myMangedGames)
		{
			// Games in preferredGames take precedence over a game of the same name in games.
			PBEMGame previousGameObject = findPBEMGame(game, preferredGames);
			if ( previousGameObject == null )
			{
				previousGameObject = findPBEMGame(game, games);
			}

			// collect all of the turns
			TreeMap<String, Vector<Turn>> outgoingMap = new TreeMap<String, Vector<Turn>>();
			TurnAnalyzer.findGameTurnFiles(game.getSharedOutgoingDirectory(), outgoingMap,
					false, GUIApplicationPolicy.getLog());
			

			Vector<Turn> sharedOutgoingTurns = outgoingMap.get(game.getGameName());
			if ( sharedOutgoingTurns != null )
			{
				// Sorting by turn number is what makes lastElement below return the
				// highest-numbered shared turn.
				Collections.sort(sharedOutgoingTurns,new Turn.TurnNumberComparator());
			}

			TreeMap<String, Vector<Turn>> incomingMap = new TreeMap<String, Vector<Turn>>();
			TurnAnalyzer.findGameTurnFiles(game.getSharedIncommingDirectory(), incomingMap,
					true, GUIApplicationPolicy.getLog());
			

			Vector<Turn> sharedIncomingTurns = incomingMap
			.get(game.getGameName());
			if ( sharedIncomingTurns != null )
			{
				Collections.sort(sharedIncomingTurns,new Turn.TurnNumberComparator());
			}
			
			// compare to defined game
			if ((sharedOutgoingTurns != null &&!sharedOutgoingTurns.isEmpty())
					|| (sharedIncomingTurns != null &&!sharedIncomingTurns.isEmpty())
					|| (previousGameObject != null && previousGameObject
							.getTurns() != null && !previousGameObject.getTurns().isEmpty()) )
			{
				// looks like we have some turns
				Turn previousGameLastTurn =
					previousGameObject != null ? previousGameObject.getLastTurn():null;
				Turn previousGameLastIncomingTurn = null;
				Turn previousGameLastOutgoingTurn = null;
				
				// incoming or out
				if ( previousGameLastTurn != null 
						&& previousGameLastTurn.isIncomingTurn() )
				{
					previousGameLastIncomingTurn = previousGameLastTurn;
					previousGameLastOutgoingTurn = previousGameObject.getSecondLastTurn();
				}
				else if ( previousGameLastTurn != null )
				{
					previousGameLastIncomingTurn = previousGameObject.getSecondLastTurn();
					previousGameLastOutgoingTurn = previousGameLastTurn;
				}
				
				Turn sharedLastOutgoingTurn = 
					sharedOutgoingTurns  != null ? sharedOutgoingTurns.lastElement():null;
				Turn sharedLastIncommingTurn = 
					sharedIncomingTurns  != null ? sharedIncomingTurns.lastElement():null;
				
				// An adopted game gets an empty PBEMGame so that cleanUpOldTurns, which rejects a
				// null game, can still run.
				if ( previousGameObject == null ) // we are adopting a game 
				{
					previousGameObject = new PBEMGame(game.getProgram(),
						game.getGameName(), new Vector<Turn>(),true);
				}
				
				try
				{
					// 1) is there is file 'waiting' for this game
					if((sharedLastIncommingTurn != null && previousGameLastIncomingTurn == null ) ||
							( sharedLastIncommingTurn != null && 
									
									sharedLastIncommingTurn.getTurnNumber() > previousGameLastIncomingTurn.getTurnNumber()
									&& (previousGameLastOutgoingTurn == null || 
											sharedLastIncommingTurn.getTurnNumber() != previousGameLastOutgoingTurn.getTurnNumber() )
							 ) )
					{
						// copy it to the incoming directory
						if ( WhoseTurnIsIt.isDetailLoggingOn() )
						{
							GUIApplicationPolicy.getLog().log("Copy '"+sharedLastIncommingTurn.getTurnFile().getAbsolutePath()+"' from the incoming share to the game incoming dir '"
									+game.getProgram().getIncomingEmailDir()+"'");
						}
						File turnFile = sharedLastIncommingTurn.getTurnFile();
						File destDir = game.getProgram().getIncomingEmailDir();
						File sharedDir = game.getSharedIncommingDirectory();
						
						
						FileUtils.copyFileToDirectory(turnFile, destDir);
						if ( WhoseTurnIsIt.isDetailLoggingOn() )
						{
							GUIApplicationPolicy.getLog().log("    copied");
						}
						// archive it
						if(myGameArchiveDir != null )
						{
							// Each share gets an archive subdirectory named after the share
							// directory's last path element. For example, ".../Game A vs B/for B"
							// archives into "<archive>/for B".
							File archive = new File(myGameArchiveDir, game.getSharedIncommingDirectory().getName() );
							archive.mkdirs();
							if ( archive.exists() && archive.isDirectory() )
							{
								FileUtils.copyFileToDirectory(turnFile,
									archive );
							}
							else 
							{
								if(WhoseTurnIsIt.isDetailLoggingOn())
								{
									GUIApplicationPolicy.getLog().log("    archive failed to copy");
								}
							}
						}
						// clean up the files
						cleanUpOldTurns(destDir, previousGameObject, turnFile);
						cleanUpOldTurns(sharedDir, previousGameObject,turnFile);
					}
					// 2) is there a file 'waiting' to be sent
					else if ( (previousGameLastOutgoingTurn != null
								&& sharedLastOutgoingTurn == null)
							|| (previousGameLastOutgoingTurn != null && 
							    previousGameLastOutgoingTurn.getTurnNumber() > 
							    sharedLastOutgoingTurn.getTurnNumber() )
							)
					{
						// copy it to the shared directory
						if ( WhoseTurnIsIt.isDetailLoggingOn() )
						{
							GUIApplicationPolicy.getLog().log("Copy '"+previousGameLastOutgoingTurn.getTurnFile().getAbsolutePath()+"' from the game outgoing email directory to the shared outgoing directory '"
									+game.getSharedOutgoingDirectory()+"'");
						}
						File turnFile = previousGameLastOutgoingTurn.getTurnFile();
						File destDir = game.getSharedOutgoingDirectory();
						File sourceDir = game.getProgram().getOutgoingEmailDir();
						
						FileUtils.copyFileToDirectory(turnFile, destDir);
						
						if ( WhoseTurnIsIt.isDetailLoggingOn() )
						{
							GUIApplicationPolicy.getLog().log("    copied");
						}
						// archive it
						if (myGameArchiveDir != null )
						{
							File archive = new File(myGameArchiveDir, game.getSharedOutgoingDirectory().getName() );
							archive.mkdirs();
							if ( archive.exists() && archive.isDirectory() )
							{
								FileUtils.copyFileToDirectory(turnFile,
										archive );
							}
							else 
							{
								if(WhoseTurnIsIt.isDetailLoggingOn())
								{
									GUIApplicationPolicy.getLog().log("    archive failed to copy");
								}
							}
						}
						// clean up the files
						cleanUpOldTurns(destDir, previousGameObject,turnFile);
						cleanUpOldTurns(sourceDir, previousGameObject,turnFile);
					}
					else
					{
						if ( WhoseTurnIsIt.isDetailLoggingOn() )
						{
							GUIApplicationPolicy.getLog().log("Turns for the game '"+game.getGameName()+"' are up to date.");
						}
					}
				}
				catch(IOException ioe)
				{
					GUIApplicationPolicy.getLog().log(ioe);
					ioe.printStackTrace();
				}
			} // has turns
			else
			{
				String msg = game.getGameName()+" does not have any "
					+"incoming or out going turns in either the shared dirs or the game dirs";
				GUIApplicationPolicy.getLog().log(msg);
				System.out.println(msg);
			}
		}
	}

	/**
	 * Archive all of the turns we can find for the specified Game. After the
	 * turns are successfully archived, the turns will be deleted from the 
	 * game archive directories. The game instance in the data file manager will
	 * not be touched.
	 *  
	 * 
	 * @param game
	 *            to archive
	 * @param monitor
	 *            for progress
	 * @return true if the game was archived, false if not.
	 * @throws InterruptedException
	 *             if the task was canceled
	 * @throws IOException
	 *             if the archive failed to be created, this will be thrown
	 */
	public boolean archiveGame(FileManagedGame game, File archiveFile,
			IProgressMonitor monitor) throws InterruptedException, IOException
	{
		// The 1000000-tick budget is spent in this method (10000 for each search step) and in
		// zipUp (10000 to open, 900000 over the files). The rest comes from cleanup (70000 over
		// the files).
		monitor.beginTask(Messages.getFormattedString(
				"GameFileManager.Monitor.BeginTask", game.getGameName() ), //$NON-NLS-1$
				1000000);

		GUIApplicationPolicy.getLog().log("Archiving: '"+game.getGameName()+"' to file: '"+archiveFile.getAbsolutePath()+"'");
		
		File incomingShareDir = game.getSharedIncommingDirectory();
		File incomingArchive = new File(myGameArchiveDir, incomingShareDir.getName() );
		File outgoingShareDir = game.getSharedOutgoingDirectory();
		File outgoingArchive = new File(myGameArchiveDir, outgoingShareDir.getName());
		
		// start collecting the files to be archived
		TreeMap<String, Vector<Turn>> allTurnsMap = new TreeMap<String, Vector<Turn>>();
		monitor.subTask(Messages.getFormattedString(
			"GameFileManager.Monitor.SubTaskSearchingForTurns", incomingArchive.getAbsolutePath())); //$NON-NLS-1$
		
		// make sure we have something to look at
		if ( incomingArchive.exists() && incomingArchive.isDirectory() )
		{
			// our first search
			TurnAnalyzer
				.findGameTurnFiles(incomingArchive, allTurnsMap, true, null);
		}
		
		monitor.worked(TICKS_STARTING);
		if (monitor.isCanceled())
		{
			throw new InterruptedException(Messages
					.getString("GameFileManager.Monitor.SubTaskLookingForTurnsToArchive")); //$NON-NLS-1$
		}
		
		// if the second is different from the first, search it
		if ( !incomingArchive.equals(outgoingArchive) 
			&& outgoingArchive.exists() && outgoingArchive.isDirectory() )
		{
			monitor.subTask(Messages.getFormattedString(
					"GameFileManager.Monitor.SubTaskSearchingIn", outgoingArchive.getAbsolutePath())); //$NON-NLS-1$
			TurnAnalyzer.findGameTurnFiles(outgoingArchive, allTurnsMap,
					false, null);
			
			monitor.worked(TICKS_STARTING);
			if (monitor.isCanceled())
			{
				throw new InterruptedException(Messages
						.getString("GameFileManager.Monitor.SubTaskLookingForTurnsToArchive")); //$NON-NLS-1$
			}
		}
		
		Vector<Turn> gameTurns = allTurnsMap.get(game.getGameName());
		
		if (gameTurns != null && gameTurns.size() > 0)
		{
			monitor.subTask(Messages.getString("GameFileManager.Monitor.SubTaskCollectTurns")); //$NON-NLS-1$
			
			Vector<File> filesToStore = new Vector<File>(gameTurns.size() + 1);
			for (Turn turn : gameTurns)
			{
				filesToStore.add(turn.getTurnFile());
			}
			
			// is there a notes file?
			File notesFile = new File(myGameNotesDir, game.getGameName()+".txt");
			if (myGameNotesDir != null && notesFile.isFile())
				filesToStore.add(notesFile);
			
			monitor.worked(TICKS_STARTING);
			if (monitor.isCanceled())
			{
				throw new InterruptedException(Messages
						.getString("GameFileManager.Monitor.SubTaskLookingForTurnsToArchive")); //$NON-NLS-1$
			}
			
			// Files are deleted only after zipUp returns true, so nothing is removed unless the
			// zip was closed without an exception.
			boolean zipped = zipUp(archiveFile, filesToStore, monitor);
			
			if (zipped)
			{
				zipped = cleanup(filesToStore, monitor);
			}
			// tell the monitor we are done
			monitor.done();
			return zipped;
		}

		// no turns found
		throw new IllegalStateException(Messages.getFormattedString(
			"GameFileManager.Error.NoTurnsFound",game.getGameName() )); //$NON-NLS-1$
	}

	/**
	 * Having gathered all of the files to be archived, add them to the zip
	 * file.
	 * 
	 * @param theArchiveFile
	 *            to put the files into
	 * @param list
	 *            of files to be included
	 * @param monitor
	 *            for progress
	 * @return true if the zip file was created, false if not
	 * @throws InterruptedException
	 *             user canceled
	 * @throws IOException
	 *             if the archive creation failed
	 */
	public static boolean zipUp(File theArchiveFile, Vector<File> list,
			IProgressMonitor monitor) throws InterruptedException, IOException
	{
		BufferedInputStream origin = null;
		ZipOutputStream out = null;
		try
		{
			byte data[] = new byte[BUFFER];
			// output stream to write data

			monitor.subTask(Messages.getFormattedString(
					"GameFileManager.Monitor.SubTaskCreateArchive", theArchiveFile.getAbsolutePath())); //$NON-NLS-1$
			
			GUIApplicationPolicy.getLog().log("Creating archive: '"+theArchiveFile.getAbsolutePath()+"'");
			
			FileOutputStream dest = new FileOutputStream(theArchiveFile);

			out = new ZipOutputStream(new BufferedOutputStream(dest));

			monitor.worked(TICKS_STARTING);
			if (monitor.isCanceled())
			{
				throw new InterruptedException(Messages
						.getString("GameFileManager.IntteruptedCreatingArchive")); //$NON-NLS-1$
			}

			// how much work per file
			int ticksPerFile = TICKS_ADDING_TO_ZIP / list.size();

			for (File theTurnFile : list)
			{
				monitor.subTask(Messages.getFormattedString(
						"GameFileManager.Monitor.SubTaskArchiving", theTurnFile.getAbsolutePath())); //$NON-NLS-1$
				
				GUIApplicationPolicy.getLog().log("  Archiving: '"+theTurnFile.getAbsolutePath()+"'");
				FileInputStream fi = new FileInputStream(theTurnFile);
				origin = new BufferedInputStream(fi, BUFFER);

				// The entry is named by the file's absolute path, so the zip keeps each file's
				// full location.
				ZipEntry entry = new ZipEntry(theTurnFile.getAbsolutePath());
				out.putNextEntry(entry);
				int count;

				while ((count = origin.read(data, 0, BUFFER)) != -1)
				{
					out.write(data, 0, count);
				}

				// done with this entry
				origin.close();
				// Cleared so the finally block does not close the same stream again.
				origin = null;

				// update the monitor
				monitor.worked(ticksPerFile);
				if (monitor.isCanceled())
				{
					throw new InterruptedException( Messages.getString(
							"GameFileManager.InterruptedArchivingTurns")); //$NON-NLS-1$
				}
			}

			// close the archive file
			out.close();

			// all done
			return true;
		}
		finally
		{
			try
			{
				if (origin != null)
				{
					origin.close();
				}
				if (out != null)
				{
					out.close();
				}
			}
			catch (Exception e)
			{
				GUIApplicationPolicy.getLog().log(e);
				e.printStackTrace();
			}
		}
	}

	/**
	 * Having successfully added all of the files to the archive, we can delete
	 * them from the archive directories.
	 * 
	 * @param list
	 *            of files to delete
	 * @param monitor
	 * @throws InterruptedException
	 *             for the user cancelling
	 */
	private boolean cleanup(Vector<File> list, IProgressMonitor monitor)
			throws InterruptedException
	{
		monitor.subTask(Messages.getString("GameFileManager.Monitor.SubTaskCleanupArchivedFiles")); //$NON-NLS-1$
		
		GUIApplicationPolicy.getLog().log("Cleaning up archived turn files.");
		// The list must not be empty. For example, 4 files get 17500 ticks each.
		int ticksPerFile = TICKS_CLEAN_UP / list.size();

		for (File turnFile : list)
		{
			monitor.subTask(Messages.getFormattedString(
					"GameFileManager.Monitor.SubTaskDeleting", turnFile.getAbsolutePath() )); //$NON-NLS-1$
			
			GUIApplicationPolicy.getLog().log("  Deleting: '"+turnFile.getAbsolutePath()+"'");
			// The result of delete is not checked, so this method returns true even if some files
			// remain.
			turnFile.delete();

			monitor.worked(ticksPerFile);
			if (monitor.isCanceled())
			{
				throw new InterruptedException(
					Messages.getString("GameFileManager.InterruptedDeletingTurnsFor")); //$NON-NLS-1$
			}
		}
		return true;
	}

	/** Amount of work done starting a task */
	private static final int TICKS_STARTING = 10000;

	/** Amount of work to first retrieve the file than write it */
	private static final int TICKS_ADDING_TO_ZIP = 900000;

	/** Amount of work to clean up the files */
	private static final int TICKS_CLEAN_UP = 70000;

	/**
	 * Appends to the given builders without clearing them. For game "G", this player "A" and other
	 * player "B", incoming gets "G A vs B/for B" and outgoing gets "G A vs B/for A", using the
	 * platform separator. An empty game name drops the prefix and its space. An empty player name
	 * drops that "for" subdirectory.
	 */
	public static void generateStandardSharedDirNames(StringBuilder incomming,
			StringBuilder outgoing, String gameName, String thisPlayerName,
			String otherPlayerName)
	{
		// start with the prefix, if we can
		if (gameName.length() > 0)
		{
			incomming.append(gameName);
			incomming.append(" ");

			outgoing.append(gameName);
			outgoing.append(" ");
		}

		// what ever else you do, have the player names
		incomming.append(thisPlayerName);
		outgoing.append(thisPlayerName);

		incomming.append(VS_TOKEN);
		outgoing.append(VS_TOKEN);

		incomming.append(otherPlayerName);
		outgoing.append(otherPlayerName);

		// we will include the For, if we can
		if (thisPlayerName.length() > 0)
		{
			outgoing.append(File.separator);
			outgoing.append(FOR_TOKEN);
			outgoing.append(thisPlayerName);
		}

		if (otherPlayerName.length() > 0)
		{
			incomming.append(File.separator);
			incomming.append(FOR_TOKEN);
			incomming.append(otherPlayerName);
		}
	}

	/**
	 * Token layout is a version line, a count line, then four CRLF-terminated lines per game:
	 * name, program name, incoming path and outgoing path. parseTokenVersionOne reads them back in
	 * exactly this order.
	 */
	public static String createManagedGamesToken(GameFileManager manager)
	{
		StringBuilder result = new StringBuilder();

		result.append(SERIALIZE_TOKEN_VERSION);
		result.append("\r\n");

		result.append(manager.myMangedGames.size());
		result.append("\r\n");

		for (Iterator<FileManagedGame> i = manager.myMangedGames.iterator(); i.hasNext();)
		{
			FileManagedGame fmGame = i.next();

			result.append(fmGame.getGameName());
			result.append("\r\n");
			result.append(fmGame.getProgram().getName());
			result.append("\r\n");
			result.append(fmGame.getSharedIncommingDirectory()
				.getAbsolutePath());
			result.append("\r\n");
			result
				.append(fmGame.getSharedOutgoingDirectory().getAbsolutePath());
			result.append("\r\n");
		}

		return result.toString();

	}

	/**
	 * Read the managed games from a version one token.
	 * @param reader
	 *            to read the game information
	 * @return any parse warnings
	 */
	private String parseTokenVersionOne(BufferedReader reader)
	{
		StringBuilder data = new StringBuilder();
		
		int numberManaged = 0;
		
		try{
			// If the count line is missing or not a number, no games are loaded and only this
			// warning is returned.
			numberManaged = Integer.parseInt(reader.readLine());
		}
		catch(Exception e)
		{
			GUIApplicationPolicy.getLog().log(e);
			e.printStackTrace();
			data.append(Messages.getString("GameFileManager.Error.UnableToParseManagedGameCount"));
			data.append("\r\n");
			return data.toString();
		}

		for (int i = 0; i < numberManaged; i++)
		{
			try{
				// All four lines are read even after a check fails, so the next game starts on the
				// right line. An invalid game is left out and a warning is added.
				boolean validInfo = true; // assume it is ok 
				
				String name = reader.readLine();
				String programName = reader.readLine();
	
				InstalledProgram program = myInstalledProgramManager
						.lookupProgramByName(programName);
				if (program == null)
				{
					data.append(Messages.getFormattedString("GameFileManager.Error.UnableToFindInstalledProgram", programName, name));
					data.append("\r\n");
					validInfo = false;
				}
	
				String incomming = reader.readLine();
				if (incomming == null || incomming.length() <= 0)
				{
					data.append(Messages.getFormattedString("GameFileManager.Error.MissingIncomingDir", name));
					data.append("\r\n");
					validInfo = false;
				}
	
				// Built even when the line was null or empty. The existence check below then adds
				// a second warning for the same game.
				File incomingDir = new File(incomming);
				if (!incomingDir.exists() || !incomingDir.isDirectory())
				{
					data.append(Messages.getFormattedString("GameFileManager.Error.InvalidIncomingShare", name));
					data.append("\r\n");
					validInfo = false;
				}
	
				String outgoing = reader.readLine();
				if (outgoing == null || outgoing.length() <= 0)
				{
					data.append(Messages.getFormattedString("GameFileManager.Error.MissingOutcomingDir", name));
					data.append("\r\n");
					validInfo = false;
				}
	
				File outgoingDir = new File(outgoing);
				if (!outgoingDir.exists() || !outgoingDir.isDirectory())
				{
					data.append(Messages.getFormattedString("GameFileManager.Error.InvalidIncomingDir", name));
					data.append("\r\n");
					validInfo = false;
				}
				
				if ( validInfo )
				{
					// we know this is all valid
					myMangedGames
						.add(new FileManagedGame(name, program, incomingDir,
								outgoingDir));
				}
			}
			catch(Exception e)
			{
				GUIApplicationPolicy.getLog().log(e);
				e.printStackTrace();
				data.append(Messages.getString("GameFileManager.Error.UnableToProcessGame"));
				data.append("\r\n");
			}
		}
		
		return data.toString();
	}

	/**
	 * Delete all previous turns for a game - this makes sure the email
	 * directory is the latest turns files.
	 * 
	 * @param dir
	 *            to clean up
	 * @param game
	 *            to clean up
	 */
	private void cleanUpOldTurns(File dir, PBEMGame game, File newTurnFile)
	{
		if (dir == null || !dir.isDirectory())
		{
			throw new IllegalArgumentException(
					"Must have a directory where the files are to be cleaned up");
		}
		if (game == null)
		{
			throw new IllegalArgumentException(
					"Must have a game to know what files to clean up");
		}

		GUIApplicationPolicy.getLog().log("cleaning up old turns for game '"+game.getName()+"' in '"+dir.getAbsolutePath()+"'");
		File[] oldTurnsToClean = dir.listFiles(new TurnFileFilter(game
				.getName()));

		// clean them up
		for (int i = 0; i < oldTurnsToClean.length; i++)
		{
			File file = oldTurnsToClean[i];

			// don't delete our new file
			if (!file.getName().equals(newTurnFile.getName()) )
			{
				file.delete();
				GUIApplicationPolicy.getLog().log("Deleted turn file '"+file.getAbsolutePath()+"'");
			}
		}
	}

	/**
	 * A helper class so that we find all of the files for a single game.
	 */
	private final class TurnFileFilter implements FileFilter
	{
		/** the root name to look for */
		private String myTurnName;

		/**
		 * Create a filter for the files of one game
		 * 
		 * @param gameName
		 *            to look for
		 */
		public TurnFileFilter(String gameName)
		{
			myTurnName = gameName;
		}

		/*
		 * @see java.io.FileFilter#accept(java.io.File)
		 */
		public boolean accept(File pathname)
		{
			boolean result = false;

			// A file is one of the game's turns when TurnAnalyzer reads the game name from it.
			Pair<String, Integer> turnName = TurnAnalyzer.parseTurnFileName(
					FileHelper.getFileName(pathname), null);
			if (turnName != null && turnName.left.equals(myTurnName))
			{
				result = true;
			}

			return result;
		}
	}

	private PBEMGame findPBEMGame(FileManagedGame game,
			AbstractList<PBEMGame> userGames)
	{
		PBEMGame previousGame = null;

		for (PBEMGame pbemGame : userGames)
		{
			if (pbemGame.getName().equals(game.getGameName()))
			{
				previousGame = pbemGame;
				break;
			}
		}
		return previousGame;
	}

	private String parseToken(String token)
	{
		StringBuilder data = new StringBuilder();
		
		// Always starts from an empty list, so a null, empty or unreadable token leaves the
		// manager with no games rather than a null list.
		myMangedGames = new Vector<FileManagedGame>();

		if ((token != null) && (token.length() > 0))
		{
			StringReader sreader = new StringReader(token);
			BufferedReader reader = new BufferedReader(sreader);
			
			// which version do we have?
			int versionNumber = 1;
			try{
				String version = reader.readLine();
				versionNumber = Integer.parseInt(version);
			}
			catch (Exception e)
			{
				GUIApplicationPolicy.getLog().log(e);
				e.printStackTrace();
				data.append(Messages.getString("GameFileManager.Error.UnableToProcessGameList"));
				data.append("\r\n");
				return data.toString();
			}
			
			// Only version 1 is understood. Any other version loads no games and reports the list
			// as unreadable.
			if ( versionNumber == SERIALIZE_TOKEN_VERSION )
			{
				String results = parseTokenVersionOne(reader);
				data.append(results);
			}
			else 
			{
				// unrecognized version
				GUIApplicationPolicy.getLog().log(Messages.getFormattedString("GameFileManager.Error.UnsupportedVersion", versionNumber));
				data.append(Messages.getString("GameFileManager.Error.UnableToProcessGameList"));
				data.append("\r\n");
			}
		} // has a token
		return data.toString();
	}

	void update(AbstractList<FileManagedGame> theGames)
	{
		// Copies the given list, so later changes to theGames do not affect the managed games.
		myMangedGames = new Vector<FileManagedGame>(theGames);
	}

}
