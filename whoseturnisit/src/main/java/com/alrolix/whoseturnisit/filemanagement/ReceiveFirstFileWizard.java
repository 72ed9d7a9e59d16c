package com.alrolix.whoseturnisit.filemanagement;

import com.alrolix.lcommon.util.Pair;
import com.alrolix.lcommon.util.StringUtil;
import com.alrolix.whoseturnisit.Messages;
import com.alrolix.whoseturnisit.preferences.WhoseTurnIsItPreferences;
import com.alrolix.whoseturnisit.programs.InstalledProgram;
import com.alrolix.whoseturnisit.programs.InstalledProgramManager;
import com.alrolix.whoseturnisit.turns.PBEMGame;
import com.alrolix.whoseturnisit.turns.Turn;
import com.alrolix.whoseturnisit.turns.TurnAnalyzer;

import java.io.File;
import java.io.FilenameFilter;
import java.util.AbstractList;
import java.util.Iterator;
import java.util.TreeMap;
import java.util.Vector;

import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * This class and its contained classes work to present the user with a dialog
 * that allows them to select an existing game to be added to the file manager
 * system.  There are two usages that need to be accommodated:
 * 
 * <ol>
 * <li> The user clicks the "Add PBEM Game" button to create a new PBEM game 
 * context in the list of existing games.</li>
 * <li> The user has a game manually selected and initiates the add by 
 * clicking the "Add Game Files" button on the manual game pane. </li>
 * </ol>
 * 
 * This wizard adapts to these two different cases.  It may be invoked with 
 * just three items:
 * 
 * <ol>
 * <li> The installed program manager - used to look up program specific 
 * properties and to allow the user a list of installed programs to choose 
 * from. </li>  
 * <li> The game file manager - used to determine what games are already 
 * managed. </li> 
 * <li> The user's application preferences - the file sharing directories are 
 * read from and their values are recorded.  The shared directories 
 * are recorded along side the name of the opponent. </li>
 * </ol>
 * 
 * The other constructor adds one additional parameter, the PBEM Game.  Then
 * the game is not picked from a list; only the directories or, if no program
 * is known for the game, the program are asked for.
 */
public class ReceiveFirstFileWizard extends Wizard
{
	/**
	 * The program we are playing the selected game with.
	 */
	private InstalledProgram myPlayedWith;
	/**
	 * Provided by the mainline to limit the choice to a single game if the
	 * user is just trying to find a particular PBEM Game too add to her
	 * file managed games, rather than scanning all possible games.
	 */
	private PBEMGame mySelectedGame;
	private InstalledProgramManager myInstalledProgramManager;
	private GameFileManager myGameFileManager;
	private WhoseTurnIsItPreferences myAppPreferences;
	/**
	 * The managed game built from the information gathered during the
	 * interaction with the user through the wizard pages.
	 */
	private FileManagedGame myMangedGame;

	/**
	 * @param selectedGame specific game to take action on
	 * @param programManager the installed programs to choose from
	 * @param gameFileManager the already managed games
	 * @param applicationPreferences the user's application preferences
	 */
	public ReceiveFirstFileWizard(PBEMGame selectedGame,
			InstalledProgramManager programManager, 
			GameFileManager gameFileManager, 
			WhoseTurnIsItPreferences applicationPreferences)
	{
		// Chaining first is required, because the next lines use myInstalledProgramManager, which
		// is only assigned by the other constructor.
		this(programManager, gameFileManager, applicationPreferences);
		mySelectedGame = selectedGame;
		// Whether this is null decides which pages addPages creates and which branch performFinish
		// takes, so it must be set before the pages are added.
		myPlayedWith = myInstalledProgramManager.lookupProgramByGame(mySelectedGame);
	}

	/**
	 * Common setup, used alone when no game has been selected.
	 */
	public ReceiveFirstFileWizard(InstalledProgramManager programManager,
			GameFileManager gameFileManager,
			WhoseTurnIsItPreferences applicationPreferences)
	{
		myInstalledProgramManager = programManager;
		myGameFileManager = gameFileManager;
		myAppPreferences = applicationPreferences;
		setWindowTitle(Messages.getString("ReceiveFirstFileWizard.Title.ReciveFirst")); //$NON-NLS-1$
	}

	/**
	 * This is null until performFinish has run, for example after the user cancels.
	 */
	public FileManagedGame getNewMangedGame()
	{
		return myMangedGame;
	}
	
	/**
	 * Adds the pages needed for the case this wizard was created for.
	 */
	public void addPages()
	{
		// With no preselected game, the user picks folders, then a game, then the program. A
		// preselected game with a known program needs only the folders; an unknown program needs
		// the program page, and the folders too when none were last shared with the opponent of
		// the game's folder.
		if (mySelectedGame == null)
		{
			addPage(new ChooseDirectoryPage(myAppPreferences));
			addPage(new PickGamePage());
			addPage(new PickProgramPage(myInstalledProgramManager));			
		}
		else if (myPlayedWith != null)
		{
			addPage(new ChooseDirectoryPage(myAppPreferences));
		}
		else
		{
			// The game is known but not its program, so ask for the
			// program.
			if (myAppPreferences.getLastSharedDirs(myAppPreferences.getOpponentUsing(
					mySelectedGame.getLastTurn().getTurnFile().getParentFile())) == null)
				addPage(new ChooseDirectoryPage(myAppPreferences));
			addPage(new PickProgramPage(myInstalledProgramManager));
		}
	}

	
	public void createPageControls(Composite pageContainer)
	{
		// hookupInterPageListeners attaches to the directory page's text widget, which exists only
		// after the pages' createControl has run here.
		super.createPageControls(pageContainer);
		// must be called after the pages widgets are created.
		hookupInterPageListeners();
		// resize wizard width to prevent long mutli-line messages from 
		// creating additional large blank spaces in the composite.
		Point newSize = getShell().computeSize(570, SWT.DEFAULT);
		getShell().setSize(newSize);
	}

	/**
	 * This creates the managed game context and records the opponent along
	 * with the directories shared with them.  The game is returned by
	 * {@link #getNewMangedGame()} after the dialog completes.
	 * 
	 * @see org.eclipse.jface.wizard.Wizard#performFinish()
	 */
	public boolean performFinish()
	{
		/**
		 * The user select set of running files to work with a program.  Now
		 * associate these together.
		 */
		String gameName = null;
		if (mySelectedGame == null)
			gameName =  getGamePage().myGameCombo.getText();
		else
			gameName = mySelectedGame.getName(); 
		
		// This is null when the game was given but its program is unknown and its folders were
		// last shared with an opponent, because then only the program page is added.
		ChooseDirectoryPage dirPage = getDirectoryPage();
		String player1Dir = null;
		String player2Dir = null;
		
		if (dirPage == null)
		{
			/**
			 * Case where the game context exists but no program is known for
			 * it, so there is no directory page.  Reuse the directories last
			 * shared with the opponent found from the game's last turn file.
			 */
			Pair<String, String> sharedDirsPair = myAppPreferences.getLastSharedDirs(
				myAppPreferences.getOpponentUsing(mySelectedGame.getLastTurn().getTurnFile().getParentFile()));
			player1Dir = sharedDirsPair.left;
			player2Dir = sharedDirsPair.right;
		}
		else
		{
			// read these from the wizard
			player1Dir = dirPage.getIncomingSharePath();
			player2Dir = dirPage.getOutgoingSharePath();
		}

		
		/**
		 * We also need to determine the program.  If it isn't known yet, 
		 * the user specified it on the program page.
		 */
		InstalledProgram program = myPlayedWith;
		if (myPlayedWith == null)
		{
			PickProgramPage programPage = getProgramPage();
			// The combo is read-only and filled in the same order as getInstalledPrograms(). This
			// index therefore selects the same entry as long as the list has not changed since the
			// page was built. The page only completes when the index is not -1.
			int programIndex = programPage.myProgramCombo.getSelectionIndex();
			program = myInstalledProgramManager.getInstalledPrograms().get(programIndex);
		}		
		// player1Dir is the incoming folder and player2Dir the outgoing one.
		myMangedGame = new FileManagedGame(gameName, program, new File(player1Dir),
				new File(player2Dir));
		/**
		 * Remember the opponent and the directories shared with them.
		 */
		if (dirPage != null && dirPage.hasOpponentPicker())
		{
			String[] previousOpponents = dirPage.myOpponentCombo.getItems();
			String newOpponent = dirPage.myOpponentCombo.getText();
			boolean isNewOpponent = true;
			for (int i = 0; i < previousOpponents .length; i++)
			{
				// The match is case-sensitive, so "Ann" and "ann" are stored as two opponents.
				if (previousOpponents[i].equals(newOpponent) )
				{
					isNewOpponent = false;
					break;
				}
			}
			// An empty opponent name is never added to the list. A new name is appended after the
			// existing ones, keeping their order.
			if (isNewOpponent && newOpponent != null && newOpponent.length() > 0)
			{
				String[] updatedOpponents = 
					new String[previousOpponents.length + 1];
				for (int i = 0; i < previousOpponents.length; i++)
				{
					updatedOpponents[i] = previousOpponents[i]; 
				}
				updatedOpponents[updatedOpponents.length - 1] = newOpponent;
				myAppPreferences.setOpponentsList(updatedOpponents);
			}
			// This runs for known opponents too, so their previously saved folders are replaced by
			// the ones chosen now.
			if (newOpponent != null && newOpponent.length() > 0 )
				myAppPreferences.setLastShareDirs(
						newOpponent, player1Dir, player2Dir);
			
		}
		
		// The wizard always closes on finish; no input is rejected at this point.
		return true;
	}
	
	private ChooseDirectoryPage getDirectoryPage()
	{
		return (ChooseDirectoryPage)getPage(
				ChooseDirectoryPage.PAGE_NAME);
	}
	
	private PickGamePage getGamePage()
	{
		return (PickGamePage)getPage(PickGamePage.PAGE_NAME);
	}
	
	private PickProgramPage getProgramPage()
	{
		return (PickProgramPage)getPage(PickProgramPage.PAGE_NAME);
	}
	
	/**
	 * When the incoming shared directory changes, the game page's list of 
	 * games is rebuilt from the new directory's contents.
	 */
	private void hookupInterPageListeners()
	{
		final ChooseDirectoryPage dirPage = getDirectoryPage();
		final PickGamePage gamePage = getGamePage();
		
		// Both pages exist only when no game was preselected, so otherwise no game list needs
		// rebuilding.
		if (dirPage == null || gamePage == null)
			return;
		
		dirPage.myIncomingSharedDirText.addModifyListener(new ModifyListener()
		{
			/**
			 * If this text changes, update the known game list according to the
			 * new directory contents.
			 *
			 * @see
			 * org.eclipse.swt.events.ModifyListener#modifyText(org.eclipse.swt
			 * .events.ModifyEvent)
			 */
			public void modifyText(ModifyEvent e)
			{
				// An empty map is passed on when the path is empty or not a directory. That clears
				// the game combo and shows the no-games error. TreeMap keeps the game names
				// sorted, so the combo lists them alphabetically.
				TreeMap<String, Vector<Turn>> incomingSharedDirGames = 
					new TreeMap<String, Vector<Turn>>();
				String incomingPath = dirPage.myIncomingSharedDirText.getText();
				if (incomingPath != null && incomingPath.length() > 0)
				{
					File incomingDir = new File(incomingPath);
					if (incomingDir.exists() && incomingDir.isDirectory())
					{
						// find all the file's game names
						TurnAnalyzer.findGameTurnFiles(incomingDir, 
								incomingSharedDirGames, true, null);
					}
				}
				/**
				 * Obviously, we do not want to list games that we already have
				 * managed.
				 */
				for (Iterator<String> it = incomingSharedDirGames.keySet()
						.iterator(); it.hasNext();)
				{
					// Removing through the iterator is required; removing from the map while
					// iterating its key set would throw ConcurrentModificationException.
					String key = it.next();
					if (myGameFileManager.isGameManaged(key))
					{
						it.remove();
					}
				}
				
				gamePage.setGames(incomingSharedDirGames);
			}
		});
		
	}

	/**
	 * Lets the user pick the installed program the game is played with.
	 */
	class PickProgramPage extends WizardPage
	{
		public static final String PAGE_NAME = "Pick Program"; //$NON-NLS-1$
		private Combo myProgramCombo;
		private InstalledProgramManager myProgramManager;
		public PickProgramPage(InstalledProgramManager programManager)
		{
			super(PAGE_NAME, Messages.getString("ReceiveFirstFileWizard.Title.PickProgramPage"), null); //$NON-NLS-1$
			setDescription(Messages.getString("ReceiveFirstFileWizard.Prompt.ChooseProgram")); //$NON-NLS-1$
			myProgramManager = programManager;
		}
		public void createControl(Composite parent)
		{
			Composite aboutComposite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(1, false);
			layout.marginHeight = 8;
			layout.marginWidth = 8;
			aboutComposite.setLayout(layout);
			
			Label descrLabel = new Label(aboutComposite, SWT.NONE);
			descrLabel.setText(Messages.getString("ReceiveFirstFileWizard.Label.PlayWithProgram")); //$NON-NLS-1$

			// Read-only means the selection index is the only input, and it lines up with the
			// installed program list.
			myProgramCombo = new Combo(aboutComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridData comboData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			myProgramCombo.setLayoutData(comboData);
			myProgramCombo.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					validatePage();
				}
			});
			
			AbstractList<InstalledProgram> programList =
					myProgramManager.getInstalledPrograms();
			// Names are added in list order, which performFinish relies on when it maps the combo
			// index back to a program.
			String [] managedProgramNames = new String[programList.size()];
			int i = 0;
			for (Iterator<InstalledProgram> it = programList.iterator(); it.hasNext();)
			{
				managedProgramNames[i++] = it.next().getName();
			}
			myProgramCombo.setItems(managedProgramNames);
				
			setControl(aboutComposite);
			validatePage();

		}
		
		/**
		 * The page is complete once a program has been selected; it reports
		 * an error when no programs are installed.
		 */
		private void validatePage()
		{
			// With no programs installed, an error is shown and the page stays incomplete, so the
			// wizard cannot finish.
			int programCount = myProgramCombo.getItemCount();
			int selectIndex = myProgramCombo.getSelectionIndex();

			if (programCount == 0)
			{
				setPageComplete(false);
				setErrorMessage(Messages.getString("ReceiveFirstFileWizard.Error.NoProgramsInstalledToPlayWith")); //$NON-NLS-1$
				return;
			}
			else if ( selectIndex == -1 )
			{
				setPageComplete(false);
				setErrorMessage(null);
				return;
			} 
			setErrorMessage(null);
			setPageComplete(true);
		}

	}
	
	/**
	 * Lets the user pick one of the games found in the incoming shared 
	 * directory.
	 */
	class PickGamePage extends WizardPage
	{
		public static final String PAGE_NAME = "Pick Game"; //$NON-NLS-1$
		private Combo myGameCombo;
		private TreeMap<String, Vector<Turn>> myGames;
		public PickGamePage()
		{
			super(PAGE_NAME, Messages.getString("ReceiveFirstFileWizard.Title.PickGamePage"), null); //$NON-NLS-1$
			setDescription(Messages.getString("ReceiveFirstFileWizard.Prompt.PickGame")); //$NON-NLS-1$
		}
		
		public void setGames(TreeMap<String, Vector<Turn>> games)
		{
			/**
			 * Populate the combo with the possible game selections.
			 * A null parameter used to clear out the previous games.
			 */
			myGameCombo.setItems(new String[0]);
			if (games != null && !games.isEmpty())
			{
				myGames = games;
				// Names come out in the TreeMap's sorted key order.
				String[] gameNames = myGames.keySet().toArray(new String[games.size()]);
				myGameCombo.setItems(gameNames);
			}
			validatePage();
			
		}
		
		public void createControl(Composite parent)
		{
			Composite aboutComposite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(1, false);
			layout.marginHeight = 8;
			layout.marginWidth = 8;
			aboutComposite.setLayout(layout);
			
			Label descrLabel = new Label(aboutComposite, SWT.CENTER);
			descrLabel.setText(Messages.getString("ReceiveFirstFileWizard.Label.ChooseGame")); //$NON-NLS-1$

			myGameCombo = new Combo(aboutComposite, SWT.DROP_DOWN | SWT.READ_ONLY);
			GridData comboData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			myGameCombo.setLayoutData(comboData);
			myGameCombo.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					validatePage();
				}
			});
			
			setControl(aboutComposite);
			validatePage();

		}
		
		/**
		 * The page is complete once a game has been selected; it reports
		 * an error when no selectable games were found.
		 */
		private void validatePage()
		{
			int gameSelectionCount = myGameCombo.getItemCount();
			int selectIndex = myGameCombo.getSelectionIndex();

			if (gameSelectionCount == 0)
			{
				setPageComplete(false);
				setErrorMessage(Messages.getString("ReceiveFirstFileWizard.Error.NoGamesFound")); //$NON-NLS-1$
				return;
			}
			else if ( selectIndex == -1 )
			{
				setPageComplete(false);
				setErrorMessage(null);
				return;
			} 
			setErrorMessage(null);
			setPageComplete(true);
		}

	}
	
	/**
	 * When this page validates, we will have collected the opponent and the
	 * INCOMING and OUTGOING shared folder names.
	 */
	class ChooseDirectoryPage extends WizardPage
	{
		public static final String PAGE_NAME = "Choose Share Directories"; //$NON-NLS-1$
		/**
		 * This contains the string "for"
		 */
		private static final String FOR_STR = "for"; //$NON-NLS-1$
		/**
		 * This is the name of a prior instance's opponent name.  The user can
		 * change this by either selecting from the drop-down list, or by typing
		 * the name and having it added to the list, or by just changing their
		 * name and keeping their other directory settings.
		 */
		private Combo myOpponentCombo;
		/**
		 * This is the current directory set for this user's opponent's
		 * shared directory i.e. incoming files dir.
		 */
		private Text myIncomingSharedDirText;
		/**
		 * This is the dir they share with the remote user.  The incoming shared
		 * dir needs to be populated with game files from their opponent before
		 * the game context will work, but we allow the dialog to be set up 
		 * before that if necessary.
		 * 
		 */
		private Text myOutgoingSharedDirText;
		/**
		 * Set while the outgoing folder is being filled in automatically, so
		 * that change is not taken for one made by the user.
		 */
		protected boolean myAutoSetDir;
		/**
		 * When this changes, we will no longer update the outgoing folder name
		 * when the incoming folder name is changed.
		 */
		protected boolean myOutgoingTextChanged;
		/**
		 * This is used to retrieve shared directory data based on the 
		 * opponent's name the way it was set up for their prior instance's
		 * data.  This way, if the user adds one game in one directory, they can
		 * add the other games without needing to specify the directory again.
		 */
		private WhoseTurnIsItPreferences myPreferences;
		/**
		 * Opponent names saved in the preferences.
		 */
		private String[] myOpponents;
		
		public ChooseDirectoryPage(WhoseTurnIsItPreferences appPreferences)
		{
			super(PAGE_NAME, Messages.getString("ReceiveFirstFileWizard.Title.FileSharingPage"), null); //$NON-NLS-1$
			setDescription(getNormalMessage());
			myOpponents = null;
			myPreferences = appPreferences;
			
			// A missing opponent list becomes an empty array, so createControl can loop over it
			// without a null check.
			myOpponents = myPreferences.getOpponentList();
			if (myOpponents == null)
				myOpponents = new String[0];
			
		}
		
		public boolean hasOpponentPicker()
		{
			return myOpponentCombo != null;
		}
		
		public String getIncomingSharePath()
		{
			return myIncomingSharedDirText.getText();
		}
		public String getOutgoingSharePath()
		{
			return myOutgoingSharedDirText.getText();
		}
		
		public void createControl(Composite parent)
		{
			Composite aboutComposite = new Composite(parent, SWT.NONE);
			GridLayout layout = new GridLayout(2, false);
			layout.marginHeight = 8;
			layout.marginWidth = 8;
			aboutComposite.setLayout(layout);
			
			Label oppLabel = new Label(aboutComposite, SWT.NONE);
			oppLabel.setText(Messages.getString("ReceiveFirstFileWizard.Label.Opponents")); //$NON-NLS-1$
			GridData labelData  = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			labelData.horizontalSpan = 2;
			oppLabel.setLayoutData(labelData);
			
			// This combo is not read-only, so new opponent names can be typed. Its modify listener
			// fires on every keystroke, so folders are looked up for each partial name.
			myOpponentCombo = new Combo(aboutComposite, SWT.DROP_DOWN);
			
			GridData comboData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			comboData.horizontalSpan = 2;
			comboData.widthHint = 150;
			myOpponentCombo.setLayoutData(comboData);
			for (int i = 0; i < myOpponents.length; i++)
			{
				myOpponentCombo.add(myOpponents[i]);
			}
			myOpponentCombo.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					updateSharedFolderNames();
					validatePage();
				}
			});
			myOpponentCombo.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					updateSharedFolderNames();
					validatePage();
				}
			});
			Label inSharedDirLabel = new Label(aboutComposite, SWT.NONE);
			inSharedDirLabel.setText(Messages.getString("ReceiveFirstFileWizard.Label.IncomingDir")); //$NON-NLS-1$
			GridData incomingDirLabelData = new
				GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			incomingDirLabelData.horizontalSpan = 2;
			inSharedDirLabel.setLayoutData(incomingDirLabelData);
			
			myIncomingSharedDirText = new Text(aboutComposite, SWT.BORDER | SWT.SINGLE);
			
			GridData inDirTextData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			myIncomingSharedDirText.setLayoutData(inDirTextData);
			myIncomingSharedDirText.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					// Auto-fill runs only until the user edits the outgoing field. The flag is
					// raised before setText and lowered after it, because setText fires the
					// outgoing field's modify listener synchronously. Without the flag, that
					// listener would take this update for a manual edit and switch auto-fill off.
					if (!myOutgoingTextChanged )
					{
						myAutoSetDir = true;
						myOutgoingSharedDirText.setText(
								determineOutgoingFolderName(myIncomingSharedDirText.getText()));
						myAutoSetDir = false;
					}
					validatePage();
				}
			});
			
			Button inDirChooseButton = new Button(aboutComposite, SWT.PUSH | SWT.CENTER);
			inDirChooseButton.setText(Messages.getString("PreferenceDialog.Label.Browse")); //$NON-NLS-1$
			inDirChooseButton.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					super.widgetSelected(e);
					DirectoryDialog dirDialog = new DirectoryDialog(getShell());
					String startingPathStr = null;
					String existingInDirPath = myIncomingSharedDirText
							.getText();
					String existingOutDirPath = myOutgoingSharedDirText
							.getText();
					if (existingInDirPath != null
							&& existingInDirPath.length() > 0)
					{
						File f = new File(existingInDirPath);
						if (f.exists())
						{
							// The dialog starts in the parent of the existing incoming folder, so
							// a sibling can be picked. When falling back to the outgoing path, it
							// starts inside that folder.
							startingPathStr = f.getParent();
						}
					}
					else if (existingOutDirPath != null
							&& existingOutDirPath.length() > 0)
					{
						File f = new File(existingOutDirPath);
						if (f.exists())
						{
							startingPathStr = f.getAbsolutePath();
						}
					}
					else
					{
						// Now we will use whatever the user has as their 
						// default share root folder.
						String defaultRootFolderPath = myAppPreferences
							.getStringProperty("PREF_FILE_SHARE_ROOT_DIR"); //$NON-NLS-1$
						if (defaultRootFolderPath != null
							&& defaultRootFolderPath.length() > 0)
						{
							File f = new File(defaultRootFolderPath);
							if (f.exists())
								startingPathStr = defaultRootFolderPath;
						}
					}

					dirDialog.setFilterPath(startingPathStr);
					dirDialog
							.setMessage(Messages
									.getString("ReceiveFirstFileWizard.Prompt.ChooseIncomingDir")); //$NON-NLS-1$
					// open() returns null on cancel, and cancelling clears the incoming field.
					String newFolderPathStr = dirDialog.open();
					if (newFolderPathStr != null)
					{
						myIncomingSharedDirText.setText(newFolderPathStr);
						// existingOutDirPath was read before the dialog opened. The incoming
						// setText above may already have auto-filled the outgoing field, but if it
						// was empty beforehand it is overwritten here with the same folder as the
						// incoming one.
						if (existingOutDirPath == null
								|| existingOutDirPath.length() == 0 )
						{
							myOutgoingSharedDirText.setText(newFolderPathStr);
							
						} 
					} 
					else
					{
						myIncomingSharedDirText.setText("");
					}
					validatePage();
				}
			});

			Label outSharedDirLabel = new Label(aboutComposite, SWT.NONE);
			outSharedDirLabel.setText(Messages.getString("ReceiveFirstFileWizard.Label.OutgoingDir")); //$NON-NLS-1$
			GridData outgoingDirLabelData = new
				GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
			outgoingDirLabelData.horizontalSpan = 2;
			outSharedDirLabel.setLayoutData(outgoingDirLabelData);
			
			myOutgoingSharedDirText = new Text(aboutComposite, SWT.BORDER | SWT.SINGLE);
			
			GridData outDirTextData = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
			myOutgoingSharedDirText.setLayoutData(outDirTextData);
			myOutgoingSharedDirText.addModifyListener(new ModifyListener()
			{
				public void modifyText(ModifyEvent e)
				{
					/**
					 * Because the modifyText event has no way to distinguish who
					 * called it, we have to use a state boolean to prevent
					 * automated updates from looking just like changes made
					 * manually.
					 */
					if (!myAutoSetDir)
					{
						myOutgoingTextChanged = true;
					}
					/**
					 * If they clear out the text, we set the outgoing path back
					 * to auto mode.
					 */
					String newText = myOutgoingSharedDirText.getText();
					// An empty field, whether typed or auto-set, hands the outgoing path back to
					// auto-fill.
					if (newText == null || newText.length() == 0)
					{
						myOutgoingTextChanged = false;
					}
					validatePage();
				}
			});

			Button dirChooseButton = new Button(aboutComposite, SWT.PUSH);
			dirChooseButton.setText(Messages.getString("PreferenceDialog.Label.Browse")); //$NON-NLS-1$
			dirChooseButton.addSelectionListener(new SelectionAdapter()
			{
				public void widgetSelected(SelectionEvent e)
				{
					super.widgetSelected(e);
					DirectoryDialog dirDialog = new DirectoryDialog(getShell());
					
					String startingPathStr = null;
					String existingOutDirPath = myOutgoingSharedDirText
							.getText();
					String existingInDirPath = myIncomingSharedDirText
							.getText();
					if (existingOutDirPath != null
							&& existingOutDirPath.length() > 0)
					{
						File f = new File(existingOutDirPath);
						if (f.exists())
						{
							startingPathStr = f.getParent();
						}
					}
					else if (existingInDirPath != null
							&& existingInDirPath.length() > 0)
					{
						File f = new File(existingInDirPath);
						if (f.exists())
						{
							startingPathStr = f.getAbsolutePath();
						}
					}
					else
					{
						// Fall back to the user's default share root folder.
						String defaultRootFolderPath = myAppPreferences
						.getStringProperty("PREF_FILE_SHARE_ROOT_DIR"); //$NON-NLS-1$
						if (defaultRootFolderPath != null
								&& defaultRootFolderPath.length() > 0)
						{
							File f = new File(defaultRootFolderPath);
							if (f.exists())
								startingPathStr = defaultRootFolderPath;
						}
					}
					
					dirDialog.setFilterPath(startingPathStr);
					dirDialog.setMessage(Messages.getString("ReceiveFirstFileWizard.Prompt.OutgoingDir")); //$NON-NLS-1$
					String newFolderPathStr = dirDialog.open();
					if (newFolderPathStr != null)
					{
						myOutgoingSharedDirText.setText(newFolderPathStr);

						if (existingInDirPath == null
								|| existingInDirPath.length() == 0)
						{
							myIncomingSharedDirText.setText(newFolderPathStr);
						}
					} else
					{
						myOutgoingSharedDirText.setText("");
					}
					validatePage();
				}
			});

			setControl(aboutComposite);
			validatePage();
			
		}

		/**
		 * Update the shared folder names based on the new opponent.  The
		 * resulting automatically created folder names will consist of a 
		 * common folder in the users configured publicly shared folder.
		 */
		protected void updateSharedFolderNames()
		{
			String opponentName = myOpponentCombo.getText();
			// An empty opponent name leaves both folder fields as they are.
			if (opponentName == null || opponentName.length() == 0)
			{
				return;
			}
			Pair<String, String> foldersPair = myPreferences.getLastSharedDirs(opponentName);
			String incomingPath = null;
			String outgoingPath = null;
			// Saved folders are reused only when both are non-empty. Otherwise both are generated
			// afresh, and a lone saved folder is ignored.
			if (foldersPair != null && foldersPair.left != null && 
					foldersPair.left.length() != 0 &&
					foldersPair.right != null && 
					foldersPair.right.length() != 0 )
			{
				// use the previously saved data
				incomingPath = foldersPair.left;
				outgoingPath = foldersPair.right;
			}
			else
			{
				// first time use for this opponent

				String prefsPrefix = myPreferences.getStringProperty(
						"PREF_FILE_SHARE_SUB_DIR_PREFIX", //$NON-NLS-1$
						"CM"); //$NON-NLS-1$
				String systemName = System.getProperty("user.name"); //$NON-NLS-1$
				String myName = myPreferences.getStringProperty("PREF_MY_NAME", //$NON-NLS-1$
						(systemName != null) ? systemName : ""); //$NON-NLS-1$
				StringBuilder myShareName = new StringBuilder();
				StringBuilder opponentShareName = new StringBuilder();
				GameFileManager.generateStandardSharedDirNames(
						myShareName, opponentShareName, 
						prefsPrefix, myName, opponentName);

				
				// The root folder defaults to the working directory, then the home directory, when
				// no share root preference is set.
				String startingPathStr = System.getProperty("user.dir"); //$NON-NLS-1$
				if (startingPathStr == null)
					startingPathStr = System.getProperty("user.home"); //$NON-NLS-1$

				String defaultRootFolderPath = myPreferences.getStringProperty(
						"PREF_FILE_SHARE_ROOT_DIR", //$NON-NLS-1$
						(startingPathStr != null) ? startingPathStr : ""); //$NON-NLS-1$

				File rootDirFile = new File(defaultRootFolderPath);
				// Trailing whitespace is trimmed from the generated names. The opponent's name is
				// used for the incoming folder and the user's own name for the outgoing one.
				File oppDirFile = new File(rootDirFile, StringUtil.trimTrailingWhiteSpace(
						opponentShareName.toString()));
				incomingPath = oppDirFile.getAbsolutePath();
				File myDirFile = new File(rootDirFile, StringUtil.trimTrailingWhiteSpace(
						myShareName.toString()));
				outgoingPath = myDirFile.getAbsolutePath();
			}
			// Setting the incoming text first fires its listener, which may auto-fill the outgoing
			// field and rebuild the game page's list. The next line then replaces that auto-filled
			// outgoing value.
			myIncomingSharedDirText.setText(incomingPath);
			// This setText is not wrapped in myAutoSetDir, so a non-empty outgoing path set here
			// marks the outgoing field as user-changed. After an opponent has filled the folders
			// in, later incoming edits stop auto-filling the outgoing field until it is cleared.
			myOutgoingSharedDirText.setText(outgoingPath);
		}
		
		/**
		 * This is used has an assistance to the user, when their 
		 * incoming folder is entered, we update the outgoing folder
		 * assuming that the name they used is likely similarly named.
		 * 
		 * They can cancel the interaction that caused this to run by
		 * typing some folder name into the outgoing folder to switch
		 * ownership back to them.
		 * 
		 * @param opponentFolderName is the name of the folder they
		 * are putting the incoming data into.
		 * @return the folder path to automatically use for the outgoing
		 * data folder path.  If it cannot be safely be determined, this
		 * returns the empty String.
		 */
		protected String determineOutgoingFolderName(
				String opponentFolderName)
		{
			if (opponentFolderName == null || opponentFolderName.length() == 0 )
				return ""; //$NON-NLS-1$
			/**
			 * First find the for, then we search for the files that start with
			 * the same text up to and including the for.
			 */
			File opponentFolder = new File(opponentFolderName);
			String bareName = opponentFolder.getName();
			// The first "for" is found case-insensitively anywhere in the name, even inside a
			// longer word. For "Games for Ann", forIndex is 6 and baseName becomes "Games for".
			int forIndex = bareName.toLowerCase().indexOf(FOR_STR);
			if (forIndex == -1)
				return ""; //$NON-NLS-1$
			
			File parentFolder = opponentFolder.getParentFile();
			// Without an existing parent folder there are no siblings to search, so auto-fill
			// yields an empty outgoing path.
			if (parentFolder == null || !parentFolder.exists() )
				return ""; //$NON-NLS-1$
		
			final String baseName = StringUtil.trimTrailingWhiteSpace(
					bareName.substring(0, forIndex + FOR_STR.length()));
			
			File[] otherPlayerFolders = parentFolder.listFiles(new FilenameFilter(){
				public boolean accept(File dir, String name)
				{
					// This prefix match is case-sensitive, unlike the search for "for". It still
					// matches siblings with the same spelling because baseName is cut from the
					// real name.
					if (name.startsWith(baseName))
						return true;
					return false;
				}});
			// A parent that is a file or cannot be read lists nothing.
			if (otherPlayerFolders == null)
				return ""; //$NON-NLS-1$
			
			/**
			 * Take the first matching directory that is not the incoming
			 * folder itself.
			 */
			String result = ""; //$NON-NLS-1$
			// listFiles gives no particular order, so when several siblings match, which one is
			// picked depends on the file system. The incoming folder itself is skipped by name.
			for (int i = 0; i < otherPlayerFolders.length; i++)
			{
				File folder = otherPlayerFolders[i];
				if (folder.isDirectory() && 
						!folder.getName().equals(bareName))
				{
					result = folder.getAbsolutePath();
					break;
				}
			}
			return result;
		}
		
		public String getIncomingDirectory()
		{
			return myIncomingSharedDirText.getText();
		}
		
		public String getOutgoingDirectory()
		{
			return myOutgoingSharedDirText.getText();
		}
		
		/**
		 * The page is complete once both folders name existing directories.
		 * Warnings are shown when the folder names look swapped, and a
		 * message when both folders are the same.
		 */
		private void validatePage()
		{
			String inDirName = myIncomingSharedDirText.getText();
			String outDirName = myOutgoingSharedDirText.getText();

			/**
			 * Error messages for missing folders are only reported once both
			 * paths have been entered.
			 */
			boolean atLeastTwoPaths = 
				(inDirName != null && inDirName.length() > 0) &&
				(outDirName != null && outDirName.length() > 0);
			
			if (inDirName == null || inDirName.length() == 0)
			{
				setPageComplete(false);
				if (atLeastTwoPaths)
				{
					setErrorMessage(Messages.getString("ReceiveFirstFileWizard.Error.NeedIncomingDir")); //$NON-NLS-1$
					setPageComplete(false);
				}
				return;
			}
			else
			{
				File inDir = new File(inDirName); 
				// isDirectory() is also false for paths that do not exist, so this covers missing
				// folders.
				if (inDir == null || !inDir.isDirectory())
				{
					setPageComplete(false);
					if (atLeastTwoPaths)
					{
						setErrorMessage(Messages.getString("ReceiveFirstFileWizard.Error.NeedIncomingDir")); //$NON-NLS-1$
						setPageComplete(false);
					}
					return;
				}
			}
			
			if (outDirName == null || outDirName.length() == 0)
			{
				setPageComplete(false);
				if (atLeastTwoPaths)
				{
					setErrorMessage(Messages.getString("ReceiveFirstFileWizard.Error.NeedOutgoingDir")); //$NON-NLS-1$
					setPageComplete(false);
				}
				return;
			}
			else
			{
				File inDir = new File(inDirName);
				File outDir = new File(outDirName); 

				if (outDir == null || !outDir.isDirectory())
				{
					setPageComplete(false);
					if (atLeastTwoPaths)
					{
						setErrorMessage(Messages.getString("ReceiveFirstFileWizard.Error.NeedOutgoingDir")); //$NON-NLS-1$
						setPageComplete(false);
					}
					return;
				}
				else
				{
					boolean isSameDir = false;
					// File.equals compares the path names without resolving links or relative
					// parts, so two spellings of the same folder count as different.
					if (inDir.equals(outDir))
					{
						isSameDir = true;
					}
					else
					{
						/**
						 * Even if the directories are different, the names 
						 * after "for" can show that the folders are mixed up.
						 */
						String nameFromOutgoingDir = null;
						String outgoingName = outDir.getName();
						int forIndex = outgoingName.toLowerCase().indexOf(FOR_STR);
						// if we found it in the name somewhere, go ahead and 
						// take whatever is after that point.
						if (forIndex != -1 && outgoingName.length() > 4)
						{
							nameFromOutgoingDir = StringUtil.trimLeadingWhiteSpace(
									StringUtil.trimTrailingWhiteSpace( 
											outgoingName.substring(forIndex + FOR_STR.length())));
						}
	
						String nameFromIncomingDir = null;
						String incomingName = inDir.getName();
						forIndex = incomingName.toLowerCase().indexOf(FOR_STR);
						if (forIndex != -1 && incomingName.length() > 4)
						{
							// if we found it in the name somewhere, go ahead and 
							// take whatever is after that point.
							nameFromIncomingDir = StringUtil.trimLeadingWhiteSpace(
									StringUtil.trimTrailingWhiteSpace( 
											incomingName.substring(forIndex + FOR_STR.length())));
						}
						String playerName = myPreferences.getStringProperty(
								"PREF_MY_NAME"); //$NON-NLS-1$
						// Without a PREF_MY_NAME value, no check on the folder names is made.
						if (playerName != null && playerName.length() > 0)
						{ 
							/**
							 * These warnings will also come up if they don't follow
							 * the convention.  There should be the shared directory 
							 * name prefix followed by FOR, followed by a player 
							 * name.  The outgoing folder should not be named for
							 * this user, the incoming folder should be.
							 */
							if (nameFromOutgoingDir != null && nameFromOutgoingDir.length() > 0)
							{
								// An outgoing folder named after the user gives a warning but
								// still lets the page complete.
								if (playerName.compareToIgnoreCase(nameFromOutgoingDir) == 0 )
								{
									setMessage(Messages.getString("ReceiveFirstFileWizard.Warning.OutgoingDirSuspicious"), WizardPage.WARNING); //$NON-NLS-1$
									setErrorMessage(null);
									setPageComplete(true);
									return;
								}
							}
							if (nameFromIncomingDir != null && nameFromIncomingDir.length() > 0)
							{
								// An incoming suffix that differs from the user's name (ignoring
								// case) gives a warning but still completes the page. Only the
								// first warning found is shown, and it returns before the
								// same-folder check.
								if (playerName.compareToIgnoreCase(nameFromIncomingDir) != 0 )
								{
									setMessage(Messages.getString("ReceiveFirstFileWizard.Warning.IncomingDirSuspicious"), WizardPage.WARNING); //$NON-NLS-1$
									setErrorMessage(null);
									setPageComplete(true);
									return;
								}
							}
						}
					}							
					// Identical folders are reported only as information; the page is still
					// complete.
					if (isSameDir)
					{
						setMessage(Messages.getString("ReceiveFirstFileWizard.Error.IncomingOutgoingDirAreTheSame"), WizardPage.INFORMATION);						 //$NON-NLS-1$
					}
					else
					{
						setMessage(getNormalMessage(), WizardPage.NONE);
					}
				}
			}

			setErrorMessage(null);
			setPageComplete(true);
		}

		private String getNormalMessage()
		{
			return Messages.getString("ReceiveFirstFileWizard.Prompt.WizardInstructions");			 //$NON-NLS-1$
		}
		
	}
}
