/*
 * A JFace wizard that asks which managed game to archive and which zip file to write it to; the
 * caller reads the results through getGameToArchive and getArchiveFile after the wizard finishes.
 * The constructors fix the candidate games, or the single game, before addPages runs, and addPages
 * adds the game-picking page only when no game is known yet. The inner pages read the outer
 * wizard's preferences and current game name, so the archive page can prefill a path from the pick
 * page's selection. performFinish turns the picked game into a FileManagedGame and captures the
 * typed path; both getters return null before that.
 */
package com.alrolix.whoseturnisit.filemanagement;

import com.alrolix.lcommon.util.file.FileHelper;
import com.alrolix.whoseturnisit.Messages;
import com.alrolix.whoseturnisit.preferences.WhoseTurnIsItPreferences;
import com.alrolix.whoseturnisit.turns.PBEMGame;

import java.io.File;
import java.util.AbstractList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Vector;

import org.eclipse.jface.dialogs.IMessageProvider;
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
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Text;

/**
 * A wizard for creating archives of game activity.
 */
public class ArchiveGameWizard extends Wizard
{
    /**
     * Filters the candidate games and maps a picked PBEMGame to its FileManagedGame through
     * findGameByName.
     */
    private GameFileManager myGameFileManager;
    /**
     * Null until resolved, either by the single-game constructor's lookup or by performFinish;
     * while null, the pick page is part of the wizard.
     */
    private FileManagedGame myManagedGame;
    private WhoseTurnIsItPreferences myAppPreferences;
    /**
     * Set only in performFinish, so it stays null if the wizard is cancelled.
     */
    private File myArchiveFile;
    /**
     * PickGamePage holds this same Vector, so a combo index is also an index into this list.
     */
    private Vector<PBEMGame> myAvailableGames;

    /**
     * Create the wizard.
     * 
     * @param selectedGames games the user might select from.
     * @param otherAvailableGames further games the user might select from.
     * @param fileManager The game file manager we work with.
     * @param appPreferences The app preferences we keep track of.
     */
    public ArchiveGameWizard(AbstractList<PBEMGame> selectedGames, AbstractList<PBEMGame> otherAvailableGames, GameFileManager fileManager, WhoseTurnIsItPreferences appPreferences)
    {
        myGameFileManager = fileManager;
        myAppPreferences = appPreferences;
        
        myAvailableGames = new Vector<PBEMGame>();
        for(PBEMGame game : selectedGames)
        {
            // Only games the file manager manages are offered; selected games are added before the
            // other games, and the sort below then fixes the final order.
            if(myGameFileManager.isGameManaged(game))
                myAvailableGames.add(game);
        }
        
        for(PBEMGame game : otherAvailableGames)
        {
            if(myGameFileManager.isGameManaged(game))
                myAvailableGames.add(game);
        }
        
        // Sorts by name with String.compareTo, which is case-sensitive: "beta", "Alpha", "Gamma"
        // end up as "Alpha", "Gamma", "beta".
        Collections.sort(myAvailableGames, new Comparator<PBEMGame>()
        {
            public int compare(PBEMGame o1, PBEMGame o2)
            {
                return o1.getName().compareTo(o2.getName());
            }
        });
        
    }
    
    /**
     * Create the wizard for a given game.
     * @param game
     * @param fileManager
     * @param appPreferences
     */
    public ArchiveGameWizard(PBEMGame game, GameFileManager fileManager, WhoseTurnIsItPreferences appPreferences)
    {
        myGameFileManager = fileManager;
        myAppPreferences = appPreferences;
        
        // addPages skips the pick-game page only when this lookup finds a game. Otherwise the
        // page is shown with no games to offer.
        myAvailableGames = new Vector<PBEMGame>();
        myManagedGame = myGameFileManager.findGameByName(game);
    }
    
    /**
     * Get the game to archive (if applicable)
     * @return
     */
    public FileManagedGame getGameToArchive()
    {
        return myManagedGame;
    }
    
    /**
     * Get the file to archive to
     * @return
     */
    public File getArchiveFile()
    {
        return myArchiveFile;
    }
    
    @Override
    public void addPages() 
    {
        // With a known game only the archive page is added, so getGamePage would find no page;
        // performFinish and getCurrentSelectedGameName only call it while myManagedGame is null.
        if(myManagedGame == null)
            addPage(new PickGamePage(myAvailableGames));
        
        addPage(new ChooseArchivePage());
    }
    
    @Override
    public void createPageControls(Composite pageContainer) 
    {
        super.createPageControls(pageContainer);
        // Fixes the shell width at 570 pixels and lets SWT compute the height that the page
        // contents need at that width.
        Point prefSize = getShell().computeSize(570, SWT.DEFAULT);
        getShell().setSize(prefSize);
    }
    
    
    @Override
    public boolean performFinish()
    {
        // Finish is only enabled once every page is complete, and the pick page is complete only
        // when getPickedGame is non-null, so the lookup gets a real game.
        if(myManagedGame == null)
        {
            PBEMGame selectedGame = getGamePage().getPickedGame();
            myManagedGame = myGameFileManager.findGameByName(selectedGame);
        }
        
        // The path is taken exactly as typed; the archive page only warns when the file already
        // exists, so nothing here stops an overwrite.
        myArchiveFile = getArchivePage().getArchivePath();
        
        return true;
    }
    
    /**
     * Convenience method to get the page.
     * @return
     */
    private ChooseArchivePage getArchivePage()
    {
        // Wizard.getPage matches on the page name and returns null when no page with that name was
        // added.
        return (ChooseArchivePage)getPage(ChooseArchivePage.PAGE_NAME);
    }
    
    /**
     * Convenience method to get the page.
     * @return
     */
    private PickGamePage getGamePage()
    {
        return (PickGamePage)getPage(PickGamePage.PAGE_NAME);
    }
    
    /**
     * Get the name of the game currently selected.
     * @return
     */
    private String getCurrentSelectedGameName()
    {
        // While no managed game is set, the name comes from the pick page's current combo
        // selection, which is how the archive page can offer a default file name before finish.
        String gameName = "";
        if(myManagedGame != null)
        {
            gameName = myManagedGame.getGameName();
        }
        else
        {
            PBEMGame selectedGame = getGamePage().getPickedGame();
            gameName = selectedGame.getName();
        }
        return gameName;
    }
    
    /**
     * A pick game wizard page.
     */
    class PickGamePage extends WizardPage
    {
        /**
         * Also used as the lookup key in getGamePage, so it must stay unique among this wizard's
         * pages.
         */
        public static final String PAGE_NAME = "Pick Game"; //$NON-NLS-1$
        
        private Combo myGameCombo;
        private Vector<PBEMGame> myGames;
        
        
        /**
         * Create a page.
         */
        public PickGamePage(Vector<PBEMGame> games)
        {
            super(PAGE_NAME, Messages.getString("SendFirstFileWizard.Title.PickGamePage"), null); //$NON-NLS-1$
            setDescription(Messages.getString("SendFirstFileWizard.Prompt.PickGame")); //$NON-NLS-1$
            myGames = games;
        }
        
        /**
         * Get the selected game.
         * @return
         */
        public PBEMGame getPickedGame()
        {
            PBEMGame result = null;
            
            // getSelectionIndex returns -1 when nothing is selected; the bounds check turns that,
            // or any index past the list, into a null result.
            int selectedGameIndex = myGameCombo.getSelectionIndex();
            if(selectedGameIndex >= 0 && selectedGameIndex < myGames.size())
            {
                result = myGames.get(selectedGameIndex);
            }
            
            return result;
        }

        /* (non-Javadoc)
         * @see org.eclipse.jface.dialogs.IDialogPage#createControl(org.eclipse.swt.widgets.Composite)
         */
        public void createControl(Composite parent)
        {
            Composite topLevel = new Composite(parent, SWT.NULL);
            GridLayout gridLayout = new GridLayout(1, false);
            gridLayout.marginHeight = 8;
            gridLayout.marginWidth = 8;
            topLevel.setLayout(gridLayout);
            
            // Label
            Label label = new Label(topLevel, SWT.CENTER);
            label.setText(Messages.getString("SendFirstFileWizard.Label.ChooseGame")); //$NON-NLS-1$
            
            
            // Game combo
            myGameCombo = new Combo(topLevel, SWT.DROP_DOWN | SWT.READ_ONLY);
            GridData gameComboGD = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
            myGameCombo.setLayoutData(gameComboGD);
            
            // Names are filled in list order, so item i in the combo is myGames.get(i), which
            // getPickedGame relies on.
            String gameNames[] = new String[myGames.size()];
            int index = 0;
            for(PBEMGame game : myGames)
            {
                gameNames[index] = game.getName();
                index++;
            }
            myGameCombo.setItems(gameNames);
            myGameCombo.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent event)
                {
                    validatePage();
                }
            });
            
            setControl(topLevel);
            // Runs once at creation so the page starts incomplete: no combo item is selected yet,
            // or the no-games error is shown.
            validatePage();
        }
        
        /**
         * Validate the page.
         */
        private void validatePage()
        {
            int selectedGameIndex = myGameCombo.getSelectionIndex();
            boolean isGamePicked =  selectedGameIndex != -1;
            
            // The checks run in this order: an empty list gives an error, no selection leaves the
            // page incomplete without an error, and an index that doesn't map to a game gives the
            // invalid-game error.
            if(myGameCombo.getItemCount() == 0)
            {
                setPageComplete(false);
                setErrorMessage(Messages.getString("SendFirstFileWizard.Error.NoGamesFound")); //$NON-NLS-1$
            }
            else if(!isGamePicked)
            {
                setPageComplete(false);
                setErrorMessage(null);
            }
            else if(getPickedGame() == null)
            {
                setPageComplete(false);
                setErrorMessage(Messages.getString("SendFirstFileWizard.Error.InvalidGame")); //$NON-NLS-1$
            }
            else
            {
                setErrorMessage(null);
                setPageComplete(true);
            }
        }
    }
    
    /**
     * A choose archive zip file page.
     */
    class ChooseArchivePage extends WizardPage
    {
        public static final String PAGE_NAME = "Choose Archive Info"; //$NON-NLS-1$
        private static final String ZIP_EXT = "zip";
        
        private Text myArchiveText;

        protected boolean myAutoSetDir;
        
        
        /**
         * Create a page.
         */
        public ChooseArchivePage()
        {
            // The description is the normal prompt, the same text validatePage restores when no
            // overwrite notice is due.
            super(PAGE_NAME, Messages.getString("ArchiveGameWizard.PageName.ArciveFile"), null);
            setDescription(getNormalMessage());
        }

        public void createControl(Composite parent)
        {
            Composite topLevel = new Composite(parent, SWT.NULL);
            // Two columns: the label spans both, then the path text and the Browse button share a
            // row.
            GridLayout gridLayout = new GridLayout(2, false);
            gridLayout.marginHeight = 8;
            gridLayout.marginWidth = 8;
            topLevel.setLayout(gridLayout);
            
            // Label
            Label label = new Label(topLevel, SWT.NONE);
            label.setText(Messages.getString("ArchiveGameWizard.Label.SelectArchive"));
            GridData labelGD = new GridData(GridData.BEGINNING, GridData.BEGINNING, false, false);
            labelGD.horizontalSpan = 2;
            label.setLayoutData(labelGD);
            
            
            // Archive file
            myArchiveText = new Text(topLevel, SWT.BORDER | SWT.SINGLE);
            myArchiveText.setLayoutData(new GridData(GridData.FILL, GridData.BEGINNING, true, false));
            // Validates on every edit, including the edits made programmatically by Browse and
            // setVisible.
            myArchiveText.addModifyListener(new ModifyListener()
            {
                
                public void modifyText(ModifyEvent e)
                {
                    validatePage();
                }
            });
            
            // Browse button
            Button browse = new Button(topLevel, SWT.PUSH | SWT.CENTER);
            browse.setText(Messages.getString("PreferenceDialog.Label.Browse"));
            browse.addSelectionListener(new SelectionAdapter()
            {
                public void widgetSelected(SelectionEvent e)
                {
                    FileDialog dialog = new FileDialog(getShell());   
                    dialog.setFilterNames(new String[] 
                            { 
                                Messages.getString("ArchiveGameWizard.FileFilter.Label.ArchiveFiles"), 
                                Messages.getString("EditInstalledProgramDialog.FilterName.AllFiles")
                            });
                    dialog.setFilterExtensions(new String[] { "*.zip", "*.*" });

                    // The dialog starts in the parent of the typed path when that directory
                    // exists, e.g. "/data/old.zip" with an existing "/data" gives "/data"; empty
                    // text uses the archive-directory preference; otherwise the path is null and
                    // the dialog uses its own default.
                    String filterPath = null;
                    String fileName = myArchiveText.getText();
                    if(fileName != null && fileName.length() > 0)
                    {
                        File f = new File(fileName);
                        if(f.getParentFile() != null && f.getParentFile().exists())
                        {
                            filterPath = f.getParent();
                        }
                    }
                    else
                    {
                        filterPath = myAppPreferences.getStringProperty("PREF_GAME_ARCHIVE_DIR");
                    }
                    dialog.setFilterPath(filterPath);
                    String file = dialog.open();
                    if (file != null)
                    {
                        File selectedFile = new File(file);
                        
                        // When the helper returns name parts and the extension isn't "zip" (case
                        // ignored), the extension is replaced, so "/data/game.txt" becomes
                        // "/data/game.zip".
                        String fileNameParts[] = FileHelper.splitNameAndExtension(selectedFile);
                        if(fileNameParts != null && !ZIP_EXT.equalsIgnoreCase(fileNameParts[1]))
                        {
                            String parentDir = "";
                            if(selectedFile.getParent() != null)
                                parentDir = selectedFile.getParent() + File.separator;
                            file = parentDir + fileNameParts[0] + "." + ZIP_EXT;
                        }
                        myArchiveText.setText(file);
                    }
                    // Also runs after a cancelled dialog, where the text is unchanged.
                    validatePage();
                }
            });
            
            
            setControl(topLevel);
            validatePage();
        }
        
        
        
        @Override
        public void setVisible(boolean visible)
        {
            super.setVisible(visible);
            
            // Runs whenever visibility changes, including when the page is hidden; if the
            // archive-directory preference is non-empty, any typed path is replaced by directory,
            // separator, game name and ".zip", e.g. "/arch" and "Campaign" give
            // "/arch/Campaign.zip".
            String archiveDir =  myAppPreferences.getStringProperty("PREF_GAME_ARCHIVE_DIR");
            if(archiveDir != null && archiveDir.length() > 0)
            {
                String archiveFilePath = archiveDir + File.separator + 
                                        getCurrentSelectedGameName() + 
                                        "." + ZIP_EXT;
                myArchiveText.setText(archiveFilePath);
            }

        }
        
        
        /**
         * Get the archive path.
         * @return
         */
        public File getArchivePath()
        {
            // Built from the raw text, so a relative path resolves against the process working
            // directory.
            return new File(myArchiveText.getText());
        }
        
        
        /**
         * Validate the page.
         */
        private void validatePage()
        {
            // Empty text leaves the page incomplete without an error; non-empty text is invalid if
            // it names an existing directory or has no extension or a non-zip one, compared
            // ignoring case.
            String fileName = myArchiveText.getText();
            boolean isDirPicked = fileName != null && fileName.length() > 0;
            boolean isFileValid = true;
            boolean showOverwriteWarning = false;
            
            File sourceFile = new File(fileName);
            
            if(isDirPicked)
            {
                if(sourceFile != null && sourceFile.exists() && sourceFile.isDirectory())
                    isFileValid = false;
                else if(FileHelper.getFileExtension(sourceFile) == null ||
                        FileHelper.getFileExtension(sourceFile).compareToIgnoreCase(ZIP_EXT) != 0)
                    isFileValid = false;
            }
            
            if(isDirPicked && isFileValid == false)
            {
                setPageComplete(false);
                setErrorMessage(Messages.getString("ArchiveGameWizard.ErrorMessage.MustSpecifyValidArchive"));
            }
            else
            {
                // An existing file doesn't block completion; the page stays complete and only
                // shows an information notice followed by the path.
                showOverwriteWarning = sourceFile != null && sourceFile.exists();
                
                if(showOverwriteWarning)
                {
                    setMessage(Messages.getString("ArchiveGameWizard.Warning.ArchiveAlreadyExists") + myArchiveText.getText(), IMessageProvider.INFORMATION);
                }
                else
                {
                    setMessage(getNormalMessage(), IMessageProvider.NONE);
                }
                
                setErrorMessage(null);
                setPageComplete(isDirPicked);
            }
        }
        
        /**
         * Get message for normal display
         * @return
         */
        private String getNormalMessage()
        {
            return Messages.getString("ArchiveGameWizard.NormalMessage.PickArchiveFile");
        }
    }
}
