package com.alrolix.whoseturnisit.filemanagement;

import com.alrolix.lcommon.util.Pair;
import com.alrolix.lcommon.util.StringUtil;
import com.alrolix.whoseturnisit.Messages;
import com.alrolix.whoseturnisit.preferences.WhoseTurnIsItPreferences;
import com.alrolix.whoseturnisit.programs.InstalledProgram;
import com.alrolix.whoseturnisit.turns.PBEMGame;

import java.io.File;
import java.util.AbstractList;
import java.util.Vector;

import org.eclipse.jface.dialogs.MessageDialog;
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
 * Wizard interface to specifying the 'incoming' and 'outgoing' share directories to be 
 * used for file sharing. 
 *
 * @see FileManagedGame
 */
public class SendFirstFileWizard extends Wizard
{
    // The selected game. if this member is NULL, then the first wizard page
    // is used to let the user pick the game.
    private PBEMGame mySelectedGame;

    // if mySelectedGame is null then this list contains the games the user can choose from.
    private Vector<PBEMGame> myAvailableGames;

    /** Provides access to physical gamefiles. */
    private GameFileManager myGameFileManager;

    /** Preferences. */
    private WhoseTurnIsItPreferences myAppPreferences;

    /** The managed game created when the wizard finishes. */
    private FileManagedGame myMangedGame;

    /**
     * Constructor.
     * @param availableGames list of game to chose from.
     * @param gameFileManager provides access to game files.
     * @param appPreferences preferences.
     */
    public SendFirstFileWizard(AbstractList<PBEMGame> availableGames, GameFileManager gameFileManager, WhoseTurnIsItPreferences appPreferences)
    {
        // The delegated constructor must run first, because the filter below uses
        // myGameFileManager, which it sets. Games already managed are left out. The list order
        // becomes the order of the pick page combo.
        this(gameFileManager, appPreferences);
        myAvailableGames = new Vector<PBEMGame>();
        for (PBEMGame nextGame : availableGames)
        {
            if (!myGameFileManager.isGameManaged(nextGame))
                myAvailableGames.add(nextGame);
        }
    }

    /**
     * Constructor.
     * @param selectedGame the particular game that has been selected.
     * @param gameFileManager provides access to game files.
     * @param appPreferences preferences.
     */
    public SendFirstFileWizard(PBEMGame selectedGame, GameFileManager gameFileManager, WhoseTurnIsItPreferences appPreferences)
    {
        this(gameFileManager, appPreferences);
        mySelectedGame = selectedGame;

    }

    /**
     * Constructor.
     * @param gameFileManager provides access to game files.
     * @param appPreferences preferences.
     */
    private SendFirstFileWizard(GameFileManager gameFileManager, WhoseTurnIsItPreferences appPreferences)
    {
        myGameFileManager = gameFileManager;
        myAppPreferences = appPreferences;
        setWindowTitle(Messages.getString("SendFirstFileWizard.Title.SendFirst")); //$NON-NLS-1$
    }

    /**
     * Null until performFinish gets past directory creation. Cancelling or a failed mkdirs leaves
     * it null.
     */
    public FileManagedGame getNewMangedGame()
    {
        return myMangedGame;
    }

    /**
     * {@inheritDoc}
     *
     * Overridden to potentially include a page to allow the user to pick
     * the game, in addition the standard pages.
     */
    @Override
    public void addPages()
    {
        // A null selected game both adds the pick page and makes performFinish read the game from
        // that page, so the two checks must stay in step.
        if (mySelectedGame == null)
        {
            // We have a list of games to choose from so we need the extra wizard page.
            PickGamePage pickGamePage = new PickGamePage(myAvailableGames);
            addPage(pickGamePage);
        }
        // Now add the standard page that let's the user pick the share directories.
        ChooseDirectoryPage incomingDirPage = new ChooseDirectoryPage(myAppPreferences);
        // Always added, and always last. performFinish reads its fields.
        addPage(incomingDirPage);
    }

    @Override
    public void createPageControls(Composite pageContainer)
    {
        super.createPageControls(pageContainer);

        // Sizing waits until super has created every page's controls, so the computed height fits
        // the pages at a fixed 570-pixel width. SWT.DEFAULT lets SWT work out the height.
        final int SHELL_PREFERRED_WIDTH = 570;
        final int SHELL_PREFERRED_HEIGHT = SWT.DEFAULT;

        // Make sure now that all page controls have been created
        // we can get a better initial window size for the shell.
        Point preferredSize = getShell().computeSize(SHELL_PREFERRED_WIDTH, SHELL_PREFERRED_HEIGHT);
        getShell().setSize(preferredSize);
    }

    // Returns true if the wizard could finish without further user interaction, and false otherwise.
    @Override
    public boolean performFinish()
    {
        // Get the game.
        PBEMGame game = null;
        // This must match addPages. Without a preset game the pick page exists, and the wizard can
        // finish only when that page is complete, so the picked game is non-null here.
        if (mySelectedGame == null)
            game = getGamePage().getPickedGame();
        else
            game = mySelectedGame;

        // Get the details needed to manage the game.
        ChooseDirectoryPage dirPage = getDirectoryPage();
        String incomingPath = dirPage.myIncomingSharedDirText.getText();
        String outgoingPath = dirPage.myOutgoingSharedDirText.getText();
        File incomingDir = new File(incomingPath);
        // Directories are created only here, because the page accepts paths that may not exist
        // yet. If the outgoing one cannot be created, an incoming directory made just before stays
        // in place. Returning false keeps the wizard open.
        if (!incomingDir.exists())
        {
            // Try to create it.
            if (!incomingDir.mkdirs())
            {
                MessageDialog.openError(getShell(), getShell().getText(),
                        Messages.getFormattedString("SendFirstFileWizard.Error.UnableToCreateIncomingDir", incomingPath)); //$NON-NLS-1$
                return false;
            }
        }
        File outgoingDir = new File(outgoingPath);
        if (!outgoingDir.exists())
        {
            // Try to create it.
            if (!outgoingDir.mkdirs())
            {
                MessageDialog.openError(getShell(), getShell().getText(),
                        Messages.getFormattedString("SendFirstFileWizard.Error.UnableToCreateOutgoingDir", outgoingPath)); //$NON-NLS-1$
                return false;
            }
        }

        // Remember the managed game.
        InstalledProgram gameProgram = game.playedWith();
        myMangedGame =  new FileManagedGame(game.getName(), gameProgram, incomingDir, outgoingDir);

        // Update the list of available opponents.
        boolean updateOpponents = true;
        String[] currentOpponentList = dirPage.myOpponentCombo.getItems();
        String newOpponent = dirPage.myOpponentCombo.getText();

        // See if they entered a new name.
        for (int i = 0; i < currentOpponentList.length; i++)
        {
            // The match is case-sensitive, so "bob" is appended even when "Bob" is already in the
            // list.
            if (currentOpponentList[i].equals(newOpponent))
            {
                // They entered an old name.
                updateOpponents = false;
                break;
            }
        }
        // Empty combo text adds no opponent and saves no dirs.
        if (updateOpponents && newOpponent != null && newOpponent.length() > 0)
        {
            // Save new opponents list.
            String[] newOpponentList = new String[currentOpponentList.length + 1];
            for (int index = 0; index < currentOpponentList.length; index++)
            {
                newOpponentList[index] = currentOpponentList[index];
            }
            newOpponentList[newOpponentList.length - 1] = newOpponent;
            myAppPreferences.setOpponentsList(newOpponentList);
        }

        // Save the shared dirs that they entered as defaults for next time.
        if (newOpponent != null && newOpponent.length() > 0)
        {
            // Save the incoming/outgoing dirs for the opponent.
            myAppPreferences.setLastShareDirs(newOpponent, incomingPath, outgoingPath);
        }

        return true;
    }

    /**
     * @return the page for choosing the share directories.
     */
    private ChooseDirectoryPage getDirectoryPage()
    {
        // getPage finds pages by name, so each PAGE_NAME must stay unique within the wizard.
        return  (ChooseDirectoryPage)this.getPage(ChooseDirectoryPage.PAGE_NAME);
    }

    private PickGamePage getGamePage()
    {
        // Returns null when the wizard was built with a preset game, since the pick page is never
        // added then.
        return  (PickGamePage)this.getPage(PickGamePage.PAGE_NAME);
    }

    /**
     * First page in wizard, let's the user pick a game.
     */
    class PickGamePage extends WizardPage
    {
        public static final String PAGE_NAME = "Pick Game";

        /** Combo box to hold the list of possible games. */
        private Combo myGameCombo;

        /** The list of games that can be played. */
        private Vector<PBEMGame> myGames;

        /**
         * Constructor.
         * @param games the games the user can choose from.
         */
        public PickGamePage(Vector<PBEMGame> games)
        {
            super(PAGE_NAME, Messages.getString("SendFirstFileWizard.Title.PickGamePage"), null); //$NON-NLS-1$
            setDescription(Messages.getString("SendFirstFileWizard.Prompt.PickGame")); //$NON-NLS-1$
            myGames = games;
        }

        /**
         * @return the user selected game or null if they have not made a selection yet.
         */
        public PBEMGame getPickedGame()
        {
            PBEMGame result = null;
            int index = myGameCombo.getSelectionIndex();
            // Combo items are built in myGames order, so a combo index is also a list index. The
            // bounds check covers the -1 returned when nothing is selected.
            if ((index >= 0) && (index < myGames.size()))
            {
                result = myGames.get(index);
            }
            return result;
        }
        @Override
        public void createControl(Composite parent)
        {
            Composite container = new Composite(parent, SWT.NONE);

            GridLayout containerLayout = new GridLayout(1, false);
            containerLayout.marginHeight = 8;
            containerLayout.marginWidth = 8;
            container.setLayout(containerLayout);

            // Prompt.
            Label headerLbl = new Label(container, SWT.CENTER);
            headerLbl.setText(Messages.getString("SendFirstFileWizard.Label.ChooseGame")); //$NON-NLS-1$
            // Read-only, so only listed games can be chosen and free text never reaches
            // getPickedGame.
            myGameCombo = new Combo(container, SWT.READ_ONLY | SWT.DROP_DOWN);
            GridData gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
            myGameCombo.setLayoutData(gridData);
            String[] gameStrings = new String[myGames.size()];
            int gameIndex = 0;
            for (PBEMGame nextGame : myGames)
            {
                String playWith = ""; //$NON-NLS-1$
                InstalledProgram program = nextGame.playedWith();
                if (program != null)
                    playWith = Messages.getFormattedString("SendFirstFileWizard.Label.PlayWith", program.getName()); //$NON-NLS-1$
                // A game with no program shows just its name.
                gameStrings[gameIndex] = nextGame.getName() + playWith;
                gameIndex++;
            }
            myGameCombo.setItems(gameStrings);
            myGameCombo.addSelectionListener(new SelectionAdapter()
            {
                /**
                 * {@inheritDoc}
                 *
                 */
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    validatePage();
                }
            });

            setControl(container);

            // Runs once the combo exists, to set the page state before any selection is made.
            validatePage();
        }

        /**
         * Checks for error conditions on the page.
         */
        private void validatePage()
        {
            boolean success = true;

            int currIndex = myGameCombo.getSelectionIndex();
            // An empty game list is reported as an error. Having no selection yet only leaves the
            // page incomplete, with no message.
            if (myGameCombo.getItemCount() == 0)
            {
                success = false;
                setPageComplete(false);
                setErrorMessage(Messages.getString("SendFirstFileWizard.Error.NoGamesFound"));
            }
            else if (currIndex == -1)
            {
                // The user has not picked a game yet.
                setPageComplete(false);
                setErrorMessage(null);
                success = false;
            }
            else if (getPickedGame() == null)
            {
                setPageComplete(false);
                setErrorMessage(Messages.getString("SendFirstFileWizard.Error.InvalidGame"));
                success = false;
            }

            if (success)
            {
                setErrorMessage(null);
                setPageComplete(true);
            }
        }
    }

    class ChooseDirectoryPage extends WizardPage
    {
        public static final String PAGE_NAME = "Choose Share Directories";
        private static final String FOR_STR = "for"; //$NON-NLS-1$
        
        /** A list of people that the user can play with via PBEM. */
        private Combo myOpponentCombo;

        /** The illusion of a combo/browse control for the incoming directory. */
        private Text myIncomingSharedDirText;

        /** The illusion of a combo/browse control for the outgoing directory */
        private Text myOutgoingSharedDirText;
        protected boolean myAutoSetDir;
        protected boolean myOutgoingTextChanged;

        /** User preferences. */
        private WhoseTurnIsItPreferences myPreferences;

        /** opponent list. */
        private String[] myOpponents = null;
        
        /**
         * Constructor.
         * @param appPreferences user preferences.
         */
        public ChooseDirectoryPage(WhoseTurnIsItPreferences appPreferences)
        {
            super(PAGE_NAME,
                    Messages.getString("SendFirstFileWizard.Title.FileSharingPage"), null); //$NON-NLS-1$
            // Set the normal description text.
            setDescription(getNormalMessage());
            myOpponents = null;
            myPreferences = appPreferences;
            // A null list becomes an empty array, so the loop in createControl needs no null
            // check.
            myOpponents = myPreferences.getOpponentList();
            if (myOpponents == null)
                myOpponents = new String[0];
        }

        @Override
        public void createControl(Composite parent)
        {
            Composite composite1 = new Composite(parent, SWT.NONE);

            // Two column layout.
            GridLayout layout = new GridLayout(2, false);
            layout.marginHeight = 8;
            layout.marginWidth = 8;
            composite1.setLayout(layout);

            Label l1 = new Label(composite1, SWT.NONE);
            l1.setText(Messages.getString("SendFirstFileWizard.Label.Opponents")); //$NON-NLS-1$
            // Label l1 gets a horizontal span of 2.
            GridData gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            gridData.horizontalSpan = 2;
            l1.setLayoutData(gridData);

            // Not read-only, so a name missing from the list can be typed. performFinish then adds
            // it to the saved list.
            myOpponentCombo = new Combo(composite1, SWT.DROP_DOWN);
            // Combo gets a span of 2 and a width hint.
            gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            gridData.horizontalSpan = 2;
            gridData.widthHint = 150;
            myOpponentCombo.setLayoutData(gridData);
            for (int i = 0; i < myOpponents.length; i++)
            {
                myOpponentCombo.add(myOpponents[i]);
            }
            myOpponentCombo.addSelectionListener(new SelectionAdapter()
                    {
                @Override
                public void widgetSelected(SelectionEvent e)
                {
                    updateSharedFolderNames();
                    validatePage();
                }

            });
            // Every change to a non-empty opponent name replaces both directory fields, with
            // either the saved pair for that opponent or freshly built names. Directories typed
            // before changing the opponent are lost. Picking an item can run this as well as the
            // selection listener above.
            myOpponentCombo.addModifyListener(new ModifyListener()
            {

                public void modifyText(ModifyEvent e)
                {
                    updateSharedFolderNames();
                    validatePage();
                }

            });

            Label l2 = new Label(composite1, SWT.NONE);
            l2.setText(Messages.getString("SendFirstFileWizard.Label.IncomingDir")); //$NON-NLS-1$
            // Label gets a horizontal span of 2.
            gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            gridData.horizontalSpan = 2;
            l2.setLayoutData(gridData);

            myIncomingSharedDirText = new Text(composite1, SWT.SINGLE | SWT.BORDER);
            myIncomingSharedDirText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            myIncomingSharedDirText.addModifyListener(new ModifyListener()
            {

                public void modifyText(ModifyEvent e)
                {
                    validatePage();
                }

            });

            Button dirBrowseButton1 = new Button(composite1, SWT.PUSH | SWT.CENTER);
            dirBrowseButton1.setText(Messages.getString("PreferenceDialog.Label.Browse"));
            dirBrowseButton1.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent event)
                {
                    super.widgetSelected(event);

                    DirectoryDialog dialog = new DirectoryDialog(getShell());
                    String startDir = null;
                    String currentEntry = myIncomingSharedDirText.getText();
                    // Browsing starts in the parent of the current entry if that entry exists.
                    // Otherwise it starts in the share root preference, if that directory exists.
                    // A null filter path leaves the start folder to the dialog.
                    if ((currentEntry != null) && (currentEntry.length() > 0))
                    {
                        File dirFile = new File(currentEntry);
                        if (dirFile.exists())
                        {
                            // We want the parent directory as the start dir here.
                            startDir = dirFile.getParent();
                        }
                    }
                    else
                    {
                        String possibleDir = myAppPreferences.getStringProperty("PREF_FILE_SHARE_ROOT_DIR");
                        if ((possibleDir != null) && (possibleDir.length() > 0) && (new File(possibleDir).exists()))
                            startDir = possibleDir;
                    }
                    dialog.setFilterPath(startDir);
                    dialog.setMessage(Messages.getString("SendFirstFileWizard.Prompt.ChooseIncommingDir")); //$NON-NLS-1$
                    String newName = dialog.open();
                    // Cancelling the dialog clears the field rather than keeping the previous
                    // entry.
                    if (newName != null)
                    {
                        myIncomingSharedDirText.setText(newName);
                    }
                    else
                    {
                        // user hit cancel.
                        myIncomingSharedDirText.setText(""); //$NON-NLS-1$
                    }
                    validatePage();
                }
            });

            Label l3 = new Label(composite1, SWT.NONE);
            l3.setText(Messages.getString("SendFirstFileWizard.Label.OutgoingDir")); //$NON-NLS-1$
            // label gets a horizontal span of 2.
            gridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
            gridData.horizontalSpan = 2;
            l3.setLayoutData(gridData);

            myOutgoingSharedDirText = new Text(composite1, SWT.SINGLE | SWT.BORDER);
            myOutgoingSharedDirText.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
            myOutgoingSharedDirText.addModifyListener(new ModifyListener()
            {

                public void modifyText(ModifyEvent e)
                {
                    validatePage();
                }

            });

            Button dirBrowseButton2 = new Button(composite1, SWT.PUSH);
            dirBrowseButton2.setText(Messages.getString("PreferenceDialog.Label.Browse"));
            dirBrowseButton2.addSelectionListener(new SelectionAdapter()
            {
                @Override
                public void widgetSelected(SelectionEvent event)
                {
                    super.widgetSelected(event);

                    DirectoryDialog dialog = new DirectoryDialog(getShell());
                    String startDir = null;
                    String currentEntry = myOutgoingSharedDirText.getText();
                    if ((currentEntry != null) && (currentEntry.length() > 0))
                    {
                        File dirFile = new File(currentEntry);
                        if (dirFile.exists())
                        {
                            startDir = dirFile.getParent();
                        }
                    }
                    else
                    {
                        String possibleDir = myAppPreferences.getStringProperty("PREF_FILE_SHARE_ROOT_DIR");
                        if ((possibleDir != null) && (possibleDir.length() > 0) && (new File(possibleDir).exists()))
                            startDir = possibleDir;
                    }
                    dialog.setFilterPath(startDir);
                    dialog.setMessage(Messages.getString("SendFirstFileWizard.Prompt.OutgoingDir")); //$NON-NLS-1$
                    String newName = dialog.open();
                    // As for the incoming field, cancelling clears this field.
                    if (newName != null)
                    {
                        myOutgoingSharedDirText.setText(newName);
                    }
                    else
                    {
                        // user hit cancel.
                        myOutgoingSharedDirText.setText(""); //$NON-NLS-1$
                    }
                    validatePage();
                }
            });

            setControl(composite1);

            // Runs after all fields exist, because validatePage reads both text fields.
            validatePage();
        }
        protected void updateSharedFolderNames()
        {
            String newOpponent = myOpponentCombo.getText();
            // With no opponent name, the directory fields are left as they are.
            if ((newOpponent == null) || (newOpponent.length() == 0))
                return;

            // Get the last used share dirs, if any.
            Pair<String, String> lastShareDirs = myPreferences.getLastSharedDirs(newOpponent);
            String newIncomingDirName = null;
            String newOutgoingDirName = null;
            // Saved dirs are used only when both halves are present and non-empty. If one half is
            // missing, the other is discarded and names are generated instead.
            if ((lastShareDirs == null) || (lastShareDirs.left == null) || (lastShareDirs.left.length() == 0) || (lastShareDirs.right == null) || (lastShareDirs.right.length() == 0))
            {
                // There is no saved preference for the 2 dirs.
                // Get the partial directory names.
                String dirPrefix = myPreferences.getStringProperty("PREF_FILE_SHARE_SUB_DIR_PREFIX", "CM");
                String cmdName = System.getProperty("user.name");
                // user.name may be absent. The empty fallback keeps the default player name
                // non-null.
                if (cmdName == null)
                    cmdName = ""; //$NON-NLS-1$
                String userName = myPreferences.getStringProperty("PREF_MY_NAME", cmdName);

                // Create the partial file names.
                StringBuilder incomingDir = new StringBuilder();
                StringBuilder outgoingDir = new StringBuilder();
                GameFileManager.generateStandardSharedDirNames(incomingDir, outgoingDir, dirPrefix, userName, newOpponent);

                // Find the root directory for the new directories.
                String currentDirName = System.getProperty("user.dir");  //$NON-NLS-1$
                if (currentDirName == null)
                    currentDirName = System.getProperty("user.home"); //$NON-NLS-1$
                // Root lookup order is the preference, then the working directory, then the home
                // directory, then an empty path. getAbsolutePath below resolves an empty path
                // against the working directory.
                String userShareRootDir = myPreferences.getStringProperty("PREF_FILE_SHARE_ROOT_DIR", currentDirName != null ? currentDirName : "");
                File userShareDirFile = new File(userShareRootDir);

                // Save the full share dir names.
                newIncomingDirName = new File(userShareDirFile, StringUtil.trimTrailingWhiteSpace(outgoingDir.toString())).getAbsolutePath();
                newOutgoingDirName = new File(userShareDirFile, StringUtil.trimTrailingWhiteSpace(incomingDir.toString())).getAbsolutePath();
            }
            else
            {
                // Use the last user entries.
                newIncomingDirName = lastShareDirs.left;
                newOutgoingDirName = lastShareDirs.right;
            }
            // Setting the text fires each field's modify listener, so the page is checked again
            // here before the caller's own validatePage call runs.
            myIncomingSharedDirText.setText(newIncomingDirName);
            myOutgoingSharedDirText.setText(newOutgoingDirName);
        }
        
        public String getIncomingDirectory()
        {
            return myIncomingSharedDirText.getText();
        }
        public String getOutgoingDirectory()
        {
            return myOutgoingSharedDirText.getText();
        }
        private void validatePage()
        {
            boolean bothDirsEntered = false;
            boolean createDirsAutomatically = false;
            boolean createIncomingAutomatically = false;
            boolean createOutgoingAutomatically = false;

            String incomingDirName = myIncomingSharedDirText.getText();
            String outgoingDirName = myOutgoingSharedDirText.getText();

            // Error text is shown only once both fields hold text. While either field is empty,
            // the page is simply left incomplete with no message.
            if ((incomingDirName != null) && (incomingDirName.length() > 0) && (outgoingDirName != null) && (outgoingDirName.length() > 0))
                bothDirsEntered = true;

            File incomingDir = null;
            if ((incomingDirName == null) || (incomingDirName.length() == 0))
            {
                setPageComplete(false);
                if (bothDirsEntered)
                {
                    setErrorMessage(Messages.getString("SendFirstFileWizard.Error.NeedIncomingDir"));
                    setPageComplete(false);
                }
                return;
            }

            // We have a incoming directory name.
            incomingDir = new File(incomingDirName);
            // A path that does not exist yet is accepted here and created in performFinish. Only
            // an existing non-directory is rejected.
            if ((incomingDir == null) || ((incomingDir.exists() && !incomingDir.isDirectory())))
            {
                setPageComplete(false);
                if (bothDirsEntered)
                {
                    setErrorMessage(Messages.getString("SendFirstFileWizard.Error.InvalidIncomingShare"));
                    setPageComplete(false);
                }
                return;
            }
            else if ((incomingDir != null) && !incomingDir.exists())
                createIncomingAutomatically = true;

            // validate the outgoing directory name.
            if ((outgoingDirName == null) || (outgoingDirName.length() == 0))
            {
                setPageComplete(false);
                if (bothDirsEntered)
                {
                    setErrorMessage(Messages.getString("SendFirstFileWizard.Error.NeedOutgoingDir"));
                    setPageComplete(false);
                }
                return;
            }

            // We have a outgoing directory name.
            File outgoingDir = new File(outgoingDirName);
            if ((outgoingDir == null) || ((outgoingDir.exists() && !outgoingDir.isDirectory())))
            {
                setPageComplete(false);
                if (bothDirsEntered)
                {
                    setErrorMessage(Messages.getString("SendFirstFileWizard.Error.InvalidOutgoingDir"));
                    setPageComplete(false);
                }
                return;
            }
            else if ((outgoingDir != null) && !outgoingDir.exists())
                createOutgoingAutomatically = true;

            boolean outDirsSame = false;
            // File.equals compares paths as typed, so a relative and an absolute spelling of one
            // directory count as different. Identical dirs are allowed and only noted, and the
            // name checks are skipped for them.
            if (incomingDir.equals(outgoingDir))
            {
                outDirsSame = true;
            }
            else
            {
            // Extract the names that follow "for" in the directory names.
            String opponentNameFromIncomingDir = null;
            String incomingName = incomingDir.getName();

            // Takes the text after the first "for" in the last path element, matched
            // case-insensitively, with surrounding whitespace trimmed. "Turns for Al" gives "Al".
            // "Forrest for Al" matches at index 0 and gives "rest for Al". A name ending in "for"
            // gives an empty string, which the checks below ignore.
            int forIndex = incomingName.toLowerCase().indexOf(FOR_STR);
            if ((forIndex != -1) && (incomingName.length() > 4))
            {
                opponentNameFromIncomingDir = StringUtil.trimLeadingWhiteSpace(StringUtil.trimTrailingWhiteSpace(incomingName.substring(forIndex + FOR_STR.length())));
            }

            String opponentNameFromOutgoingDir = null;
            String outgoingName = outgoingDir.getName();
            forIndex = outgoingName.toLowerCase().indexOf(FOR_STR);
            if ((forIndex != -1) && (outgoingName.length() > 4))
            {
                opponentNameFromOutgoingDir = StringUtil.trimLeadingWhiteSpace(StringUtil.trimTrailingWhiteSpace(outgoingName.substring(forIndex + FOR_STR.length())));
            }

            // If no player name is set, neither name check runs.
            String playerName = myPreferences.getStringProperty("PREF_MY_NAME");
            if ((playerName != null) && (playerName.length() > 0))
            {
            // Both name checks only warn. The page is still marked complete, but returning here
            // skips the "will be created" and "same directories" messages.
            if ((opponentNameFromOutgoingDir != null) && (opponentNameFromOutgoingDir.length() > 0))
            {
                // See if their name is in the OUTgoing path name, in which case the dirs are probably backwards.
                if (playerName.compareToIgnoreCase(opponentNameFromOutgoingDir) == 0)
                {
                    setMessage(Messages.getString("SendFirstFileWizard.Warning.OutgoingDirContainsYourName"), WizardPage.WARNING);
                    setErrorMessage(null);
                    setPageComplete(true);
                    return;
                }
            }
            // The player's own name is expected after "for" in the incoming directory. Any other
            // name raises the warning, including the opponent's.
            if ((opponentNameFromIncomingDir != null) && (opponentNameFromIncomingDir.length() > 0))
            {
                // Their name should be in the incoming path name.
                if (playerName.compareToIgnoreCase(opponentNameFromIncomingDir) != 0)
                {
                    setMessage(Messages.getString("SendFirstFileWizard.Warning.IncomingDirDoesNoContainsYourName"), WizardPage.WARNING);
                    setErrorMessage(null);

                    setPageComplete(true);
                    return;
                }
            }
            }
            }
            // Reached only when no name warning was raised. A "will be created" message takes
            // precedence over the "same directories" note.
            if (createOutgoingAutomatically || createIncomingAutomatically)
            {
                // Change our message to something more informative than the normal message.
                createDirsAutomatically = true;
            }

            if (createDirsAutomatically)
            {
                // Set the info message.
                String infoMessage = Messages.getString("SendFirstFileWizard.Info.IncomingAndOutgoingDirsWillBeCreated");
                // The message names only the directory that is missing. When both are missing, the
                // combined text is kept.
                if (createIncomingAutomatically && !createOutgoingAutomatically)
                    infoMessage = Messages.getString("SendFirstFileWizard.Info.IncomingDirWillBeCreated");
                else if (!createIncomingAutomatically && createOutgoingAutomatically)
                    infoMessage = Messages.getString("SendFirstFileWizard.Info.OutgoingDirWillBeCreated");
                setMessage(infoMessage, WizardPage.INFORMATION);
            }
            else
            {
                // Put back the normal message, or note that the dirs are the same.
                if (outDirsSame)
                    setMessage(Messages.getString("SendFirstFileWizard.Error.IncomingAndOutgoingDirsSame"), WizardPage.INFORMATION);
                else
                    setMessage(getNormalMessage(), WizardPage.NONE);
            }

            // Default case, we don't have any error to report.
            setErrorMessage(null);
            setPageComplete(true);
        }
        
        /**
         * @return the message we generally use for this page.
         */
        private String getNormalMessage()
        {
            return Messages.getString("SendFirstFileWizard.Prompt.WizardMessage"); //$NON-NLS-1$
        }
    }
}
