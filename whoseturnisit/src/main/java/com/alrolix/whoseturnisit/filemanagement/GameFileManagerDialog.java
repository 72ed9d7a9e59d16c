package com.alrolix.whoseturnisit.filemanagement;

import com.alrolix.whoseturnisit.Messages;
import com.alrolix.whoseturnisit.turns.PBEMGame;

import java.util.AbstractList;
import java.util.TreeSet;
import java.util.Vector;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * Presents a list of managed games to the user and allows them to edit the list
 * of managed games.
 */
public class GameFileManagerDialog extends Dialog {
    private TreeSet<String> myAvailableGames;
    private AbstractList<FileManagedGame> myManagedGames;
    private GameFileManager myGameFileManager;
    private TableViewer myManagedGamesList;
    private Button myEditButton;
    private Button myDelButton;

    /**
     * Create the dialog.
     * 
     * @param parentShell
     *            The parent shell.
     * @param gameFileManager
     *            The game file manager to update.
     * @param games
     *            The supported games.
     */
    public GameFileManagerDialog(Shell parentShell,
        GameFileManager gameFileManager, AbstractList<PBEMGame> games) {
        super(parentShell);
        myGameFileManager = gameFileManager;
        // The dialog works on its own Vector copy, so add, edit and delete only touch this list.
        // The game file manager sees the changes only when OK is pressed.
        myManagedGames = new Vector<FileManagedGame>(myGameFileManager
            .getManagedGames());
        // Sorted, de-duplicated names of the supported games, used as the pool for getGamesArray.
        myAvailableGames = new TreeSet<String>();
        for (PBEMGame game : games) {
            myAvailableGames.add(game.getName());
        }
    }

    /**
     * Allow the dialog to be resized.
     * 
     * This override makes the dialog resizable.
     * 
     * @return Always returns <code>true</code>.
     */
    protected boolean isResizable() {
        return true;
    }

    /**
     * {@inheritDoc}
     * 
     * Creates the upper part of the dialog, above the button bar, and fills it
     * with the dialog's controls.
     * 
     * @param parentComposite
     *            The parent composite to contain the dialog area; never
     *            <code>null</code>.
     * @return The composite used for the dialog area; never <code>null</code>.
     */
    protected Control createDialogArea(Composite parentComposite) {
        Composite parentComp = (Composite) super
            .createDialogArea(parentComposite);

        createControls(parentComp);

        return parentComp;
    }

    /**
     * Creates the dialog's visual components.
     * 
     * @param parentComposite
     *            The parent composite to contain the dialog area.
     * @return The composite used for the dialog area; never <code>null</code>
     */
    private Composite createControls(Composite parentComposite) {
        Composite controlComposite = new Composite(parentComposite, SWT.NONE);
        GridLayout gridLayout = new GridLayout(2, false);
        gridLayout.horizontalSpacing = 4;
        gridLayout.verticalSpacing = 4;
        gridLayout.marginWidth = 0;
        gridLayout.marginHeight = 0;
        controlComposite.setLayout(gridLayout);
        controlComposite.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true,
            true));

        /**
         * Managed Game List
         */
        Label listLabel = new Label(controlComposite, SWT.NONE);
        listLabel.setText(Messages
            .getString("GameFileManagerDialog.Label.ManagedGameList")); //$NON-NLS-1$
        GridData cgridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false,
            false);
        cgridData.horizontalSpan = 2;
        listLabel.setLayoutData(cgridData);

        // SWT.SINGLE allows only one selected row, so the first element of the selection is the
        // whole selection in the edit and delete handlers.
        myManagedGamesList = new TableViewer(controlComposite, SWT.SINGLE
            | SWT.V_SCROLL | SWT.BORDER | SWT.FULL_SELECTION);
        new TableColumn(myManagedGamesList.getTable(), SWT.LEFT)
            .setText(Messages
                .getString("GameFileManagerDialog.Title.GameNameCol")); //$NON-NLS-1$
        new TableColumn(myManagedGamesList.getTable(), SWT.LEFT)
            .setText(Messages
                .getString("GameFileManagerDialog.Title.PlayingWithCol")); //$NON-NLS-1$
        new TableColumn(myManagedGamesList.getTable(), SWT.LEFT)
            .setText(Messages
                .getString("GameFileManagerDialog.Title.IncomingDirCol")); //$NON-NLS-1$
        new TableColumn(myManagedGamesList.getTable(), SWT.LEFT)
            .setText(Messages
                .getString("GameFileManagerDialog.Title.OutgoingDirCol")); //$NON-NLS-1$
        myManagedGamesList.getTable().setHeaderVisible(true);
        GridData cGridData = new GridData(SWT.FILL, SWT.FILL, true, true);
        myManagedGamesList.getTable().setLayoutData(cGridData);
        myManagedGamesList
            .addSelectionChangedListener(new ISelectionChangedListener() {
                public void selectionChanged(SelectionChangedEvent event) {
                    updateControls();
                }
            });

        myManagedGamesList.setLabelProvider(new FileManagedGameLabelProvider());
        myManagedGamesList.setContentProvider(new FileMangedGameContentProvider());
        // The viewer shows the working copy, not the manager's own list.
        myManagedGamesList.setInput(myManagedGames);
        defaultColumns();

        /**
         * Buttons
         */
        Composite buttons = new Composite(controlComposite, SWT.NONE);
        GridLayout bgridLayout = new GridLayout();
        bgridLayout.horizontalSpacing = 0;
        bgridLayout.verticalSpacing = 0;
        bgridLayout.marginLeft = 0;
        bgridLayout.marginHeight = 0;
        buttons.setLayout(bgridLayout);
        GridData bGridData = new GridData(SWT.BEGINNING, SWT.BEGINNING, false,
            false);
        buttons.setLayoutData(bGridData);

        Button add = new Button(buttons, SWT.PUSH);
        add.setText(Messages.getString("PreferenceDialog.Label.Add")); //$NON-NLS-1$
        add.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                onAddManagedGame();
            }
        });
        GridData addGridData = new GridData();
        // All three buttons get the same width hint, so they line up in the single-column button
        // composite.
        addGridData.widthHint = 70;
        add.setLayoutData(addGridData);

        myEditButton = new Button(buttons, SWT.PUSH);
        myEditButton.setText(Messages.getString("PreferenceDialog.Label.Edit")); //$NON-NLS-1$
        myEditButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                onEditManagedGame();
            }
        });
        GridData editGridData = new GridData();
        editGridData.widthHint = 70;
        myEditButton.setLayoutData(editGridData);

        myDelButton = new Button(buttons, SWT.PUSH);
        myDelButton.setText(Messages.getString("PreferenceDialog.Label.Delete")); //$NON-NLS-1$
        myDelButton.addSelectionListener(new SelectionAdapter() {
            public void widgetSelected(SelectionEvent e) {
                onDeleteMananagedGame();
            }
        });
        GridData delBtnGridData = new GridData();
        delBtnGridData.widthHint = 70;
        myDelButton.setLayoutData(delBtnGridData);

        /*
         * Load the controls with defaults
         */
        updateControls();

        return controlComposite;
    }

    /**
     * Update the controls to reflect the current state. This is enable and
     * disable buttons, list items, etc.
     */
    private void updateControls() {
        boolean enable = false;
        // Edit and Delete are enabled only while a row is selected. This runs on every selection
        // change and once after the controls are built, so both buttons start disabled.
        if (!myManagedGamesList.getSelection().isEmpty()) {
            enable = true;
        }
        myEditButton.setEnabled(enable);
        myDelButton.setEnabled(enable);
    }

    /**
     * Handle the add button being pressed in the managed game section.
     */
    protected void onAddManagedGame() {
        // A null game opens the dialog for a new entry. getGamesArray(null) then offers only names
        // that no managed game uses yet.
        EditManagedGameDialog dialog = new EditManagedGameDialog(null,
            getGamesArray(null), myGameFileManager.getInstalledProgramManager(),
            this.getParentShell());
        if (dialog.open() == Window.OK) {
            FileManagedGame newGame = dialog.getManagedGame();
            // After the list changes, the input is set again and refreshed so the table shows the
            // new row. defaultColumns then reapplies packing and the width cap.
            myManagedGames.add(newGame);
            myManagedGamesList.setInput(myManagedGames);
            myManagedGamesList.refresh();
            defaultColumns();
        }
    }

    /**
     * Handle the edit button being pressed in the managed game section.
     */
    protected void onEditManagedGame() {
        FileManagedGame selected = null;
        ISelection selection = myManagedGamesList.getSelection();
        // Edit does nothing unless the selection holds a FileManagedGame.
        if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
            Object selObj = ((IStructuredSelection) selection)
                .getFirstElement();
            if (selObj instanceof FileManagedGame) {
                selected = (FileManagedGame) selObj;
            }
        }
        if (selected != null) {
            EditManagedGameDialog dialog = new EditManagedGameDialog(selected,
                getGamesArray(selected), myGameFileManager
                    .getInstalledProgramManager(), this.getParentShell());
            if (dialog.open() == Window.OK) {
                FileManagedGame newGame = dialog.getManagedGame();
                // indexOf matches by equals, so the first entry equal to the selection is the one
                // replaced.
                int selIndex = myManagedGames.indexOf(selected);
                if (selIndex == -1) {
                    // This should never occur.
                    myManagedGames.add(selected);
                } else {
                    // The edited game replaces the old entry at the same index, so the table order
                    // does not change.
                    myManagedGames.set(selIndex, newGame);
                }
                myManagedGamesList.setInput(myManagedGames);
                myManagedGamesList.refresh();
                defaultColumns();
            }
        }
    }

    /**
     * Handle the delete button being pressed in the managed game section.
     */
    protected void onDeleteMananagedGame() {
        FileManagedGame selected = null;
        ISelection selection = myManagedGamesList.getSelection();
        if (!selection.isEmpty() && selection instanceof IStructuredSelection) {
            Object selObj = ((IStructuredSelection) selection)
                .getFirstElement();
            if (selObj instanceof FileManagedGame) {
                selected = (FileManagedGame) selObj;
            }
        }
        if (selected != null) {
            // remove matches by equals and removes only the first equal entry.
            myManagedGames.remove(selected);
            myManagedGamesList.setInput(myManagedGames);
            myManagedGamesList.refresh();
            defaultColumns();
        }
    }

    /**
     * Return the list of games.
     * 
     * Used to populate the drop down box when editing a managed game. It
     * removes a name anywhere in the list of managed games, and then adds back
     * the current game name.
     * 
     * @param game
     *            The managed game that the list is for. May be <code>null</code>
     *            .
     * @return The array of Strings representing the list of games.
     */
    private String[] getGamesArray(FileManagedGame game) {
        // Offers each game name to at most one managed game. For example, with available {A, B, C}
        // and managed games A and B, editing B offers {B, C} and adding offers only {C}. The
        // TreeSet keeps the names sorted and without duplicates.
        TreeSet<String> partialGameList = new TreeSet<String>(myAvailableGames);
        for (FileManagedGame managedGame : myManagedGames) {
            partialGameList.remove(managedGame.getGameName());
        }
        if (game != null) {
            partialGameList.add(game.getGameName());
        }
        return partialGameList.toArray(new String[partialGameList.size()]);
    }

    /**
     * Default all the columns for the list of managed games.
     */
    private void defaultColumns() {
        Table table = myManagedGamesList.getTable();
        for (int col = 0; col < table.getColumnCount(); col++) {
            table.getColumn(col).pack();
            // The incoming and outgoing directory columns, going by the creation order in
            // createControls, are capped at 180 pixels after packing. Reordering the column
            // creation changes which columns get the cap.
            if (col == FileManagedGameLabelProvider.COLUMN_INDEX_INCOMING_SHARE_DIR
                || col == FileManagedGameLabelProvider.COLUMN_INDEX_OUTGOING_SHARE_DIR) {
                if (table.getColumn(col).getWidth() > 180) {
                    table.getColumn(col).setWidth(180);
                }
            }
        }
    }

    /**
     * Pack all the columns for the list of managed games.
     */
    private void packColumns() {
        Table table = myManagedGamesList.getTable();
        for (int col = 0; col < table.getColumnCount(); col++) {
            table.getColumn(col).pack();
        }
    }

    /**
     * Configure the dialog's shell.
     * 
     * @param shell
     *            The shell that contains the dialog. Cannot be
     *            <code>null</code>
     */
    protected void configureShell(Shell shell) {
        super.configureShell(shell);
        shell.setText(Messages
            .getString("GameFileManagerDialog.Title.FileManagmentDialog")); //$NON-NLS-1$
        shell.addControlListener(new ControlAdapter() {
            private Runnable myRunner;
            private boolean myFirstTime = true;

            public void controlResized(ControlEvent e) {
                // Resize events are coalesced: at most one runnable is queued at a time, and it
                // clears myRunner when it runs, so a burst of resizes causes only one repack after
                // the pending events are processed.
                if (myRunner == null) {
                    myRunner = new Runnable() {
                        public void run() {
                            // Do not pack on the first resize.
                            if (!myFirstTime) {
                                packColumns();
                            }
                            myFirstTime = false;
                            myRunner = null;
                        }
                    };
                    getShell().getDisplay().asyncExec(myRunner);
                }
            }
        });
    }

    /**
     * Called when the ok button is pressed.
     */
    protected void okPressed() {
        // Hands the whole edited list to the manager in one call. This is the only place the
        // dialog's changes reach the manager.
        myGameFileManager.update(myManagedGames);
        super.okPressed();
    }

    /**
     * Called when the cancel button is pressed.
     */
    protected void cancelPressed() {
        // The working list is simply dropped, so the manager keeps the list it had before the
        // dialog opened.
        super.cancelPressed();
    }
}
