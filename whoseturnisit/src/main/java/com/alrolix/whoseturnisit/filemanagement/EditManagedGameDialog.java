/*
 * Edits or creates a managed game in a modal dialog. The constructor stores the game, the
 * candidate names and the program manager. createDialogArea builds a name combo, a program combo
 * with an icon preview, and two read-only directory fields that are filled from the edited game.
 * okPressed checks the name, then the incoming directory, then the outgoing one. Only when all
 * three pass does it replace the stored game with a new FileManagedGame and close, while
 * cancelPressed sets it to null, so the caller reads the outcome through getManagedGame after the
 * dialog closes. Both combos are mapped back to their source lists by index, so that order has to
 * hold.
 */
package com.alrolix.whoseturnisit.filemanagement;

import com.alrolix.whoseturnisit.Messages;
import com.alrolix.whoseturnisit.programs.InstalledProgram;
import com.alrolix.whoseturnisit.programs.InstalledProgramManager;

import java.io.File;
import java.util.AbstractList;
import java.util.Arrays;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog for editing a managed game.
 */
public class EditManagedGameDialog extends Dialog
{
	/**
	 * The game being edited. A null value means a new game is being created, which affects the
	 * shell title and leaves nothing preselected. After OK it holds a new object and after Cancel
	 * it is null, so the caller reads the result from here.
	 */
	private FileManagedGame myEditingManagedGame;
	/**
	 * Names offered in the name combo. createControls sorts this array in place before adding the
	 * names.
	 */
	private String[] myGamesToChooseFrom;
    /**
     * getInstalledPrograms() is called again in updateIcon and okPressed, and both index into the
     * returned list by combo position.
     */
    private InstalledProgramManager myProgramManagger;
    /**
     * Filled in getInstalledPrograms() order, so its selection index is also an index into that
     * list.
     */
    private Combo myInstalledProgramsCombo;
	private Combo myGameNameCombo;
	/**
	 * Read-only, so it holds the edited game's path, a browsed path or an empty string, and an
	 * empty string is rejected by okPressed.
	 */
	private Text myIncomingShareText;
	private Text myOutgoingShareText;
    /**
     * A label showing the selected program's icon. myIcon keeps the image that was last set, or
     * null when no program is selected.
     */
    private Label myPreviewIcon;
    private Image myIcon;

	/**
	 * Create the dialog
	 * @param game
	 * @param gamesToChooseFrom
	 * @param progManager
	 * @param parentShell
	 */
	public EditManagedGameDialog(FileManagedGame game, 
	                             String[] gamesToChooseFrom, 
	                             InstalledProgramManager progManager, 
	                             Shell parentShell)
	{
		super(parentShell);
		myEditingManagedGame = game;
		myGamesToChooseFrom = gamesToChooseFrom;
		myProgramManagger = progManager;
	}

	/**
	 * Get the edited info
	 */
	public FileManagedGame getManagedGame()
	{
		return myEditingManagedGame;
	}

	/* (non-Javadoc)
	 * @see org.eclipse.jface.dialogs.Dialog#createDialogArea(org.eclipse.swt.widgets.Composite)
	 */
	@Override
	protected Control createDialogArea(Composite parent) 
	{
		// The standard dialog area composite. The controls are nested inside it, and it is
		// returned so that Dialog can place the button bar below it.
		Composite area = (Composite) super.createDialogArea(parent);

		// The composite that createControls returns is not used here.
		createControls(area);

		return area;
	}

	/**
	 * Create the controls.
	 * 
	 * @param parent the parent control.
	 * @return the parent control we created.
	 */
	private Composite createControls(Composite parent)
	{
		// The variable is reused, but each control gets a new GridData instance, because SWT
		// layout data must not be shared between controls.
		GridData gridData = null;
		
		// Composite that wraps everything
	    Composite comp = new Composite(parent, SWT.NONE);
        // A single column stacks the rows. Zero margins let the dialog area's own margins apply,
        // and the 8-pixel vertical spacing separates the rows.
        GridLayout gridLayout = new GridLayout(1,false);
        gridLayout.horizontalSpacing = 4;
        gridLayout.verticalSpacing = 8;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        comp.setLayout(gridLayout);
        gridData = new GridData(GridData.FILL, SWT.CENTER, true, false);
        comp.setLayoutData(gridData);
		

	    // Name
        Composite nameGroup = new Composite(comp, SWT.NONE);
        gridLayout = new GridLayout(2,false);
        gridLayout.horizontalSpacing = 4;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        nameGroup.setLayout(gridLayout);
        gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
        nameGroup.setLayoutData(gridData);
        
        Label nameLabel = new Label(nameGroup, SWT.NONE);
        nameLabel.setText(Messages.getString("EditInstalledProgramDialog.Label.Name"));
        
        // Being read-only, the combo only accepts listed names, so getText in okPressed returns
        // either one of them or an empty string.
        myGameNameCombo = new Combo(nameGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(GridData.FILL, SWT.CENTER, true, false);
        // The hint of 100 sets a preferred width, and grabbing lets the combo widen beyond it.
        gridData.widthHint = 100;
        myGameNameCombo.setLayoutData(gridData);
        
        // This sorts the caller's array in place, so the caller sees the new order.
        Arrays.sort(myGamesToChooseFrom);
        // Incremented once per added name, so it always equals the combo index of the current
        // name.
        int gameIndex = 0;
        // The first entry stays selected when there is no game being edited or no name matches
        // exactly.
        int selectedGameIndex = 0;
        for(String gameToChooseFrom : myGamesToChooseFrom)
        {
            myGameNameCombo.add(gameToChooseFrom);
            
            // The comparison is exact and case-sensitive. If a name appears twice, the last
            // matching position wins.
            if(myEditingManagedGame != null && myEditingManagedGame.getGameName().equals(gameToChooseFrom))
            {
                selectedGameIndex = gameIndex;
            }
            gameIndex++;
        }
        
        // With an empty list there is no item 0, so the combo stays unselected and okPressed
        // rejects the resulting empty name.
        myGameNameCombo.select(selectedGameIndex);
        
        
		//
		// Program
		//
        Composite programGroup = new Composite(comp, SWT.NONE);
        // Three columns hold the label, the program combo and the icon preview.
        gridLayout = new GridLayout(3,false);
        gridLayout.horizontalSpacing = 4;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        programGroup.setLayout(gridLayout);
        gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
        programGroup.setLayoutData(gridData);
        
        Label programLabel = new Label(programGroup, SWT.NONE);
        programLabel.setText(Messages.getString("EditManagedGameDialog.Label.PlayingWithGame"));
        
        myInstalledProgramsCombo = new Combo(programGroup, SWT.DROP_DOWN | SWT.READ_ONLY);
        gridData = new GridData(GridData.FILL, SWT.CENTER, true, false);
        myInstalledProgramsCombo.setLayoutData(gridData);
        // SWT's add and select calls do not fire selection events, so the initial icon comes from
        // the explicit updateIcon call at the end of createControls.
        myInstalledProgramsCombo.addSelectionListener(new ProgramSelectListener());
        
        AbstractList<InstalledProgram> programs = myProgramManagger.getInstalledPrograms();
        int index = 0;
        // Programs go into the combo in getInstalledPrograms() order. updateIcon and okPressed
        // rely on that order to map a combo index back to a program.
        int selectedProgramIndex = 0;
        for (InstalledProgram program : programs)
        {
            myInstalledProgramsCombo.add(program.getName());
            
            // Programs are matched by name, not by identity. If the edited game has no program, no
            // match is attempted and the first program stays selected.
            if(myEditingManagedGame != null && myEditingManagedGame.getProgram() != null
                && myEditingManagedGame.getProgram().getName().equals(program.getName()))
            {
                selectedProgramIndex = index;
            }
            index++;
        }
        
        // With no installed programs, select(0) leaves the index at -1. okPressed then creates the
        // game with a null program, and updateIcon shows no icon.
        myInstalledProgramsCombo.select(selectedProgramIndex);
        
        // Icon preview label
        myPreviewIcon = new Label(programGroup, SWT.NONE);
        // A fixed 16 by 16 cell keeps the row the same size whether or not an icon is shown.
        gridData = new GridData(GridData.BEGINNING, SWT.CENTER, false, false);
        gridData.widthHint = 16;
        gridData.heightHint = 16;
        myPreviewIcon.setLayoutData(gridData);
        
        
        //
        // Incoming share dir
        //
        Composite incomingShareGroup = new Composite(comp, SWT.NONE);
        gridLayout = new GridLayout(2,false);
        gridLayout.horizontalSpacing = 4;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        incomingShareGroup.setLayout(gridLayout);
        gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
        incomingShareGroup.setLayoutData(gridData);
        
        // The label spans both columns, so the text field and the Browse button share the row
        // below it.
        Label label = new Label(incomingShareGroup, SWT.NONE);
        label.setText(Messages.getString("EditManagedGameDialog.Label.IncomingShareDir"));
        gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
        gridData.horizontalSpan = 2;
        label.setLayoutData(gridData);
        
        // The field is read-only, so only the Browse button below can change it.
        myIncomingShareText = new Text(incomingShareGroup, SWT.BORDER | SWT.READ_ONLY);
        gridData = new GridData(GridData.FILL, SWT.CENTER, true, false);
        // Keeps the path field at least 450 pixels wide when the row is laid out.
        gridData.minimumWidth = 450;
        myIncomingShareText.setLayoutData(gridData);
        if(myEditingManagedGame != null)
        {
        	// getAbsolutePath shows a relative stored path resolved against the working directory.
        	myIncomingShareText.setText(myEditingManagedGame.getSharedIncommingDirectory().getAbsolutePath());
        }
        

        Button browseIncomingShare = new Button(incomingShareGroup, SWT.NONE);
        browseIncomingShare.setText(Messages.getString("PreferenceDialog.Label.Browse"));
        browseIncomingShare.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                DirectoryDialog dirDialog = new DirectoryDialog(getShell());
                dirDialog.setMessage(Messages.getString("EditManagedGameDialog.Prompt.SelectIncomingShareDir"));
                // The dialog starts from whatever the field currently shows.
                dirDialog.setFilterPath(myIncomingShareText.getText());
                String file = dirDialog.open();
                if (file != null)
                {
                    myIncomingShareText.setText(file);
                }
                else
                {
                    // Cancelling the directory dialog clears the field. okPressed then rejects the
                    // empty directory.
                    myIncomingShareText.setText("");
                }
            }
        });

        //
        // Outgoing share dir
        //
        Composite outgoingShareGroup = new Composite(comp, SWT.NONE);
        gridLayout = new GridLayout(2,false);
        gridLayout.horizontalSpacing = 4;
        gridLayout.verticalSpacing = 0;
        gridLayout.marginWidth = 0;
        outgoingShareGroup.setLayout(gridLayout);
        gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
        outgoingShareGroup.setLayoutData(gridData);
        
        label = new Label(outgoingShareGroup, SWT.NONE);
        label.setText(Messages.getString("EditManagedGameDialog.Label.OutgoingShareDir"));
        gridData = new GridData(GridData.FILL, GridData.BEGINNING, true, false);
        gridData.horizontalSpan = 2;
        label.setLayoutData(gridData);
        
        myOutgoingShareText = new Text(outgoingShareGroup, SWT.BORDER | SWT.READ_ONLY);
        gridData = new GridData(GridData.FILL, SWT.CENTER, true, false);
        gridData.minimumWidth = 450;
        myOutgoingShareText.setLayoutData(gridData);
        
        if(myEditingManagedGame != null)
        {
        	myOutgoingShareText.setText(myEditingManagedGame.getSharedOutgoingDirectory().getAbsolutePath());
        }
        

        Button browseOutgoingShare = new Button(outgoingShareGroup, SWT.NONE);
        browseOutgoingShare.setText(Messages.getString("PreferenceDialog.Label.Browse"));
        browseOutgoingShare.addSelectionListener(new SelectionAdapter()
        {
            public void widgetSelected(SelectionEvent event)
            {
                DirectoryDialog dirDialog = new DirectoryDialog(getShell());
                dirDialog.setMessage(Messages.getString("EditManagedGameDialog.Prompt.OutgoingShareDir"));
                dirDialog.setFilterPath(myOutgoingShareText.getText());
                String file = dirDialog.open();
                if (file != null)
                {
                    myOutgoingShareText.setText(file);
                }
                else
                {
                    // As with the incoming field, cancelling empties this field, and okPressed
                    // then reports the outgoing directory as invalid.
                    myOutgoingShareText.setText("");
                }
            }
        });

        
        // Update the icon
        updateIcon();

		// createDialogArea ignores this return value.
		return comp;
	}

    /**
     * Updates the icon preview when the program selection changes
     */
    private final class ProgramSelectListener extends SelectionAdapter
    {
        public void widgetSelected(SelectionEvent e)
        {
            // SelectionAdapter's default method does nothing, so only updateIcon has an effect.
            super.widgetSelected(e);
            updateIcon();
        }
    }

    /**
     * Update the icon
     */
    protected void updateIcon()
    {
        // -1 when the combo has no selection, for example when no programs are installed.
        int selectedCompIndex = myInstalledProgramsCombo.getSelectionIndex();
        if(selectedCompIndex == -1)
        {   
            myIcon = null;
        }
        else
        {
            // The index assumes getInstalledPrograms() keeps the order it had when the combo was
            // filled.
            InstalledProgram program = myProgramManagger.getInstalledPrograms().get(selectedCompIndex);
            myIcon = program.getIcon();
        }
        
        // Setting null clears any previous image from the label.
        myPreviewIcon.setImage(myIcon);
        // Packing the outer composite lets the row resize when the icon appears or changes.
        myPreviewIcon.getParent().getParent().pack();
    }

	/**
	 * Configure the shell
	 * @param shell
	 */
	protected void configureShell(Shell shell)	
	{
		super.configureShell(shell);
		
		// A null game means a new one is being created, so the title reads create rather than
		// edit.
		if(myEditingManagedGame == null)
			shell.setText(Messages.getString("EditManagedGameDialog.Title.CreateMangedGame"));
		else
			shell.setText(Messages.getString("EditManagedGameDialog.Title.EditManagedGame"));
	}

	/**
	 * "Ok" button pressed - update.
	 */
	protected void okPressed()
	{
        // For a read-only combo this is the text of the selected item.
        String newGameName = myGameNameCombo.getText();
        
        // The read-only combo returns "" when nothing is selected, for example when there are no
        // games to choose from.
        if(newGameName == null || newGameName.length() == 0)
        {
            // The warning is shown asynchronously. Returning here without super.okPressed keeps
            // the dialog open for correction.
            getShell().getDisplay().asyncExec(new Runnable()
            {
                public void run()
                {
                    MessageDialog.openWarning(getShell(), 
                            getShell().getText(), 
                            Messages.getString("EditInstalledProgramDialog.Error.MustHaveGameName"));
                }
            });
            
            return;
        }

        int selectedCompIndex = myInstalledProgramsCombo.getSelectionIndex();
		// With no program selected the game is created with a null program.
		InstalledProgram foundProgram = null;
        if(selectedCompIndex != -1)
		{
		    foundProgram = myProgramManagger.getInstalledPrograms().get(selectedCompIndex);
		}
        
        // Because the field is read-only, this is a browsed path, the edited game's path or an
        // empty string.
        String incomingShare = myIncomingShareText.getText();
        
        File incomingShareDir = null;
        // The path must exist and be a directory. Anything else becomes null and triggers the
        // warning below.
        if(incomingShare != null && incomingShare.length() > 0)
        {
        	// Existence is checked when OK is pressed, so a directory removed after browsing is
        	// caught here.
        	incomingShareDir = new File(incomingShare);
        	if(!incomingShareDir.exists() || !incomingShareDir.isDirectory())
        		incomingShareDir = null;
        }
        
        // For example, an empty field stays null, and an existing file such as a text file fails
        // isDirectory and becomes null, so both lead to this warning.
        if(incomingShareDir == null)
        {
            // Each failed check returns at once, so only the first problem is reported, in the
            // order name, incoming directory, outgoing directory.
            getShell().getDisplay().asyncExec(new Runnable()
            {
                public void run()
                {
                    MessageDialog.openWarning(getShell(), 
                            getShell().getText(), 
                            Messages.getString("EditManagedGameDialog.Error.InvalidIncomingDir"));
                }
            });
            return;
        }
        
        String outgoingShare = myOutgoingShareText.getText();
        
        File outgoingShareDir = null;
        // The rules match the incoming directory: the path must be non-empty, must exist and must
        // be a directory.
        if(outgoingShare != null && outgoingShare.length() > 0)
        {
        	outgoingShareDir = new File(outgoingShare);
        	if(!outgoingShareDir.exists() || !outgoingShareDir.isDirectory())
        		outgoingShareDir = null;
        }

        
        if(outgoingShareDir == null)
        {
            getShell().getDisplay().asyncExec(new Runnable()
            {
                public void run()
                {
                    MessageDialog.openWarning(getShell(), 
                            getShell().getText(), 
                            Messages.getString("EditManagedGameDialog.Error.InvalidOutgoingDir"));
                }
            });
            return;
        }
        
        
		// Create the game
		myEditingManagedGame = new FileManagedGame(newGameName, foundProgram, incomingShareDir, outgoingShareDir);

		// Reached only after every check has passed. This sets the OK return code and closes the
		// dialog.
		super.okPressed();
	}

	/**
	 * "Cancel" button pressed - update.
	 */
    protected void cancelPressed()
    {
        // Clearing the game makes getManagedGame() return null after cancel, even when editing an
        // existing game.
        myEditingManagedGame = null;
        // Sets the CANCEL return code and closes the dialog after the game field has been cleared.
        super.cancelPressed();
    }
	
	/**
	 * Handle a close event.
	 */
	protected void handleShellCloseEvent()
	{
		// Only delegates to the default close handling, and unlike cancelPressed this override
		// does not clear the game field.
		super.handleShellCloseEvent();
	}
	
}
