/*
 * Builds a three-tab JFace preferences dialog that loads values from a WhoseTurnIsItPreferences
 * object into SWT widgets and, in okPressed, writes them back. createDialogArea calls one builder
 * per tab, and each builder calls group builders that read the stored values and keep their
 * widgets in fields for okPressed to read later. updateControls and onGenerateFolderExamples touch
 * widgets from several tabs, so they run only after all three tabs exist and again from listeners
 * on user edits. Installed programs are edited through an in-memory InstalledProgramManager that
 * okPressed turns back into a string token. The legend images loaded for the late-turn group are
 * disposed on OK, Cancel or title-bar close.
 */
package com.alrolix.whoseturnisit.preferences;

import com.alrolix.lcommon.swtutil.widgets.BrowseDirectoryListener;
import com.alrolix.lcommon.util.StringUtil;
import com.alrolix.whoseturnisit.Messages;
import com.alrolix.whoseturnisit.filemanagement.GameFileManager;
import com.alrolix.whoseturnisit.images.ImageLoader;
import com.alrolix.whoseturnisit.programs.InstalledProgram;
import com.alrolix.whoseturnisit.programs.InstalledProgramContentProvider;
import com.alrolix.whoseturnisit.programs.InstalledProgramLabelProvider;
import com.alrolix.whoseturnisit.programs.InstalledProgramManager;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;
import java.util.Vector;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.InputDialog;
import org.eclipse.jface.viewers.ISelection;
import org.eclipse.jface.viewers.ISelectionChangedListener;
import org.eclipse.jface.viewers.IStructuredSelection;
import org.eclipse.jface.viewers.SelectionChangedEvent;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.VerifyEvent;
import org.eclipse.swt.events.VerifyListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TabFolder;
import org.eclipse.swt.widgets.TabItem;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;

/**
 * A dialog for reviewing and updating the application's preferences.
 */
public class PreferenceDialog extends Dialog {

	/**
	 * Preference store passed in by the caller; the builders read from it, and okPressed writes
	 * edited values back to it.
	 */
	private WhoseTurnIsItPreferences	myPreferences;

	/**
	 * Built in createInstallDirGroup from the PREF_GAME_INSTALLS string and changed by the add,
	 * edit and delete handlers. Cancel and close dispose it and set it to null.
	 */
	private InstalledProgramManager		myProgramManager;

	/**
	 * Refresh interval field; updateControls enables it only while the auto-refresh check box is
	 * selected.
	 */
	private Text						myRefreshTimeText;

	private Button						myEnableAutoRefreshBtn;

	/**
	 * Days part of the on-time threshold. okPressed combines it with myHoursValue as days * 24 +
	 * hours.
	 */
	private Text						myDaysValue;

	private Text						myHoursValue;

	/**
	 * The four legend images are loaded in createLateTurnGroup and kept here only so disposeImages
	 * can free them.
	 */
	private Image						myGoodImage;

	private Image						myLateImage;

	private Image						myWarningImage;

	private Image						myUnmanagedImage;

	/**
	 * Viewer over the manager's program list. Its selection drives the enabled state of
	 * myEditButton and myDelButton.
	 */
	private TableViewer					myInstalledProgramsList;

	private Button						myEditButton;

	private Button						myDelButton;

	/**
	 * Folder-name prefix, limited to 10 characters. Every edit regenerates the folder-name
	 * examples.
	 */
	private Text						myPrefixText;

	private Text						myNameText;

	/**
	 * Opponent names in display order. okPressed saves them in that same order.
	 */
	private Table						myOpponentsList;

	private Button						myOppEditButton;

	private Button						myOppDelButton;

	/**
	 * Read-only preview fields filled by onGenerateFolderExamples and created in
	 * fillExampleComposite.
	 */
	private Text						myForOpponentExampleText;

	private Text						myFromOpponentExampleText;

	private Button						myDetailButton;

	/**
	 * Entry 0 is a localized label meaning "locale default", not a pattern. Entries 1 to 6 are
	 * SimpleDateFormat patterns. FormatChoiceChangeListener.getPattern relies on this layout.
	 */
	private Vector<String>				myDateFormatChoices;

	/**
	 * Kept in a field so okPressed can ask it for the chosen pattern, because the combo itself is
	 * a local in createDateFormatGroup.
	 */
	private FormatChoiceChangeListener	myFormatChangeListener;

	/**
	 * Creates a dialog to edit the application preferences.
	 * 
	 * @param props
	 *            The application preferences.
	 * @param parentShell
	 *            The parent shell for the dialog.
	 */
	public PreferenceDialog(WhoseTurnIsItPreferences props, Shell parentShell) {
		super(parentShell);
		myPreferences = props;

		// The list must be filled here, before createDialogArea runs, because
		// createDateFormatGroup copies it into the combo.
		myDateFormatChoices = new Vector<String>();

		// This entry stands for the locale default. getPattern maps index 0 to null instead of to
		// this text.
		myDateFormatChoices.add(Messages.getString("PreferenceDialog.EntryDefaultForLocale")); //$NON-NLS-1$
		myDateFormatChoices.add("yyyy-MM-dd HH:mm:ss"); //$NON-NLS-1$
		myDateFormatChoices.add("yyyy-MM-dd h:mm:ss a"); //$NON-NLS-1$
		myDateFormatChoices.add("MM-dd-yy HH:mm:ss"); //$NON-NLS-1$
		myDateFormatChoices.add("MM-dd-yy h:mm:ss a"); //$NON-NLS-1$
		myDateFormatChoices.add("EEE, d MMM yyyy HH:mm:ss"); //$NON-NLS-1$
		myDateFormatChoices.add("EEE, d MMM yyyy h:mm:ss a"); //$NON-NLS-1$
	}

	@Override
	protected Control createDialogArea(Composite parent) {

		// Dialog's own area is a Composite with a GridLayout, so the GridData set on the tab
		// folder below takes effect.
		Composite composite = (Composite) super.createDialogArea(parent);

		TabFolder tabFolder = new TabFolder(composite, SWT.NONE);
		GridData gd = new GridData(SWT.FILL, SWT.FILL, true, true);
		tabFolder.setLayoutData(gd);

		TabItem turnTab = new TabItem(tabFolder, SWT.NONE);
		turnTab.setText(Messages.getString("PreferenceDialog.Title.TurnTab")); //$NON-NLS-1$
		turnTab.setToolTipText(Messages.getString("PreferenceDialog.Tooltip.TurnTab")); //$NON-NLS-1$
		Control c1 = createTurnPreferencesComposite(tabFolder);
		turnTab.setControl(c1);

		TabItem folderTab = new TabItem(tabFolder, SWT.NONE);
		folderTab.setText(Messages.getString("PreferenceDialog.Title.FileTab")); //$NON-NLS-1$
		folderTab.setToolTipText(Messages.getString("PreferenceDialog.Tooltip.FileTab")); //$NON-NLS-1$
		Control c2 = createFileManagementPreferenceComposite(tabFolder);
		folderTab.setControl(c2);

		TabItem generalTab = new TabItem(tabFolder, SWT.NONE);
		generalTab.setText(Messages.getString("PreferenceDialog.Tab.General")); //$NON-NLS-1$
		generalTab.setToolTipText(Messages.getString("PreferenceDialog.ToolTip.General")); //$NON-NLS-1$
		Control c3 = createGeneralPreferenceComposite(tabFolder);
		generalTab.setControl(c3);
		
		// This must follow all three tab builders, because updateControls reads fields created on
		// different tabs and they are null until then.
		updateControls();
		// Fills the folder-name previews from the initial prefix, name and first opponent; before
		// this they are empty.
		onGenerateFolderExamples();

		return composite;
	}

	private Control createGeneralPreferenceComposite(TabFolder tabFolder) {

		Composite comp = new Composite(tabFolder, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createDateFormatGroup(comp);

		createGameNotesDirGroup(comp);

		createDetailLoggingGroup(comp);

		return comp;
	}

	private Group createDateFormatGroup(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString("PreferenceDialog.Group.DateFormat")); //$NON-NLS-1$
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// DROP_DOWN without READ_ONLY leaves the combo editable, so the user can type a pattern
		// that is not in the list. getPattern then reads the text because the selection index is
		// -1.
		Combo formatChoice = new Combo(group, SWT.DROP_DOWN);
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.horizontalSpan = 2;
		formatChoice.setLayoutData(gd);
		formatChoice.setItems(myDateFormatChoices.toArray(new String[myDateFormatChoices.size()]));
		// A null result means no format was stored, which is shown as entry 0, the locale default.
		String curFormat = myPreferences.getStringProperty("PREF_DATE_FORMAT", null); //$NON-NLS-1$
		int selectTarget = 0;
		if (curFormat != null) {
			// indexOf gives -1 for a custom stored pattern. For example, "dd.MM.yyyy" is not in
			// the list and gives -1, while "yyyy-MM-dd HH:mm:ss" gives 1.
			selectTarget = myDateFormatChoices.indexOf(curFormat);
		}
		// no stored format means the locale default entry
		if (selectTarget > 0 || curFormat == null) {
			// A match at index 1 or higher, or no stored value (target 0), is selected from the
			// list. Any other stored value is put into the editable text instead.
			formatChoice.select(selectTarget);
		} else {
			formatChoice.setText(curFormat);
		}

		Label label = new Label(group, SWT.NONE);
		label.setText(Messages.getString("PreferenceDialog.Label.Sample")); //$NON-NLS-1$
		Text sampleText = new Text(group, SWT.BORDER | SWT.READ_ONLY | SWT.SINGLE);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		sampleText.setLayoutData(gd);

		// One listener handles both events, so picking an entry and typing a pattern both refresh
		// the sample.
		myFormatChangeListener = new FormatChoiceChangeListener(formatChoice, sampleText);
		formatChoice.addSelectionListener(myFormatChangeListener);
		formatChoice.addModifyListener(myFormatChangeListener);
		// Shows a sample right away, because the listeners only fire on later changes.
		myFormatChangeListener.updateFormatSample();

		return group;
	}

	private Composite createFileManagementPreferenceComposite(TabFolder tabFolder) {

		Composite comp = new Composite(tabFolder, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createShareRootDirGroup(comp);

		createAutoNameGroup(comp);
		
		createArchiveGroup(comp);

		return comp;
	}

	private Composite createDetailLoggingGroup(Composite comp) {

		Group group = new Group(comp, SWT.NONE);
		group.setText(Messages.getString("PreferenceDialog.Title.DetailLoggingGroup")); //$NON-NLS-1$
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 8;
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		myDetailButton = new Button(group, SWT.CHECK);
		myDetailButton.setText(Messages.getString("PreferenceDialog.Label.DetailLogging")); //$NON-NLS-1$
		// Detail logging defaults to off when the key has never been stored.
		myDetailButton.setSelection(myPreferences.getBooleanProperty("PREF_DETAIL_LOGGING_ON", false)); //$NON-NLS-1$

		// Holds the two explanatory labels, indented 12 pixels under the check box.
		Composite comp1 = new Composite(group, SWT.NONE);
		GridLayout layout1 = new GridLayout();
		layout1.verticalSpacing = 2;
		layout1.marginHeight = 0;
		layout1.marginWidth = 12;
		comp1.setLayout(layout1);

		Label l1 = new Label(comp1, SWT.NONE);
		l1.setText(Messages.getString("PreferenceDialog.Prompt.DetailLoggingInfo1")); //$NON-NLS-1$

		Label l2 = new Label(comp1, SWT.NONE);
		l2.setText(Messages.getString("PreferenceDialog.Prompt.DetailLoggingInfo2")); //$NON-NLS-1$

		return group;
	}

	private Composite createArchiveGroup(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString("PreferenceDialog.Title.ArchiveDirGroup")); //$NON-NLS-1$
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label label = new Label(group, SWT.NONE);
		label.setText(Messages.getString("PreferenceDialog.Label.Directory")); //$NON-NLS-1$

		Text dirText = new Text(group, SWT.BORDER);
		// The text field stays a local and okPressed does not read it. The preference key is
		// passed only to the browse listener below.
		dirText.setText(myPreferences.getStringProperty("PREF_GAME_ARCHIVE_DIR")); //$NON-NLS-1$
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.minimumWidth = 250;
		dirText.setLayoutData(gd);

		Button browseBtn = new Button(group, SWT.NONE);
		browseBtn.setText(Messages.getString("PreferenceDialog.Label.Browse")); //$NON-NLS-1$
		// The listener is given the owner shell, the text field, a prompt, the shell title, the
		// preferences object and the key it belongs to.
		browseBtn.addSelectionListener(new BrowseDirectoryListener(getParentShell(), dirText, Messages
				.getString("PreferenceDialog.Prompt.SelectArchiveDir"), getParentShell().getText(), //$NON-NLS-1$
				myPreferences, "PREF_GAME_ARCHIVE_DIR")); //$NON-NLS-1$

		return group;
	}

	private Composite createAutoNameGroup(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString("PreferenceDialog.Title.DefaultFolderGroup")); //$NON-NLS-1$
		// Two columns. The prefix composite takes row 0, column 0. The example composite takes
		// column 1 and spans three rows. The name composite and the opponents composite then fill
		// column 0 of rows 1 and 2.
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 8;
		layout.verticalSpacing = 8;
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Composite comp1 = new Composite(group, SWT.NONE);
		GridLayout layout1 = new GridLayout(2, false);
		layout1.horizontalSpacing = 4;
		layout1.marginLeft = 0;
		layout1.marginRight = 0;
		layout1.marginHeight = 0;
		layout1.verticalSpacing = 0;
		comp1.setLayout(layout1);
		comp1.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));
		Label label = new Label(comp1, SWT.NONE);
		label.setText(Messages.getString("PreferenceDialog.Label.DirPrefix")); //$NON-NLS-1$
		myPrefixText = new Text(comp1, SWT.BORDER | SWT.SINGLE);
		// Falls back to "CM" when no prefix has been stored.
		String prefix = myPreferences.getStringProperty("PREF_FILE_SHARE_SUB_DIR_PREFIX", "CM"); //$NON-NLS-1$ //$NON-NLS-2$
		myPrefixText.setText(prefix);
		// The listener is attached after setText on purpose. That setText fires a ModifyEvent, and
		// onGenerateFolderExamples would then read myNameText and the example fields, which are
		// still null.
		myPrefixText.addModifyListener(new ExampleNameChangeListener());
		myPrefixText.setTextLimit(10);
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd.widthHint = 50;
		myPrefixText.setLayoutData(gd);

		Composite exComp = new Composite(group, SWT.BORDER);
		GridLayout exLayout = new GridLayout(1, false);
		exLayout.horizontalSpacing = 4;
		exLayout.marginWidth = 8;
		exLayout.marginHeight = 8;
		exLayout.verticalSpacing = 8;
		exComp.setLayout(exLayout);
		gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.verticalSpan = 3;
		exComp.setLayoutData(gd);

		fillExampleComposite(exComp);

		Composite comp2 = new Composite(group, SWT.NONE);
		GridLayout layout2 = new GridLayout(2, false);
		layout2.horizontalSpacing = 4;
		layout2.marginLeft = 0;
		layout2.marginRight = 0;
		layout2.marginHeight = 0;
		layout2.verticalSpacing = 0;
		comp2.setLayout(layout2);
		comp2.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		Label l = new Label(comp2, SWT.NONE);
		l.setText(Messages.getString("PreferenceDialog.Label.MyName")); //$NON-NLS-1$
		myNameText = new Text(comp2, SWT.BORDER | SWT.SINGLE);
		// Defaults to the operating-system user name, or to an empty string if that property is
		// missing.
		String name = System.getProperty("user.name"); //$NON-NLS-1$
		String myName = myPreferences.getStringProperty("PREF_MY_NAME", name != null ? name : ""); //$NON-NLS-1$ //$NON-NLS-2$
		myNameText.setText(myName);
		// Added after setText for the same reason as the prefix listener: myOpponentsList does not
		// exist yet at this point.
		myNameText.addModifyListener(new ExampleNameChangeListener());
		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gd.widthHint = 75;
		myNameText.setLayoutData(gd);

		Composite comp3 = new Composite(group, SWT.NONE);
		GridLayout layout3 = new GridLayout(2, false);
		layout3.horizontalSpacing = 4;
		layout3.marginLeft = 0;
		layout3.marginRight = 0;
		layout3.marginHeight = 0;
		layout3.verticalSpacing = 0;
		comp3.setLayout(layout3);
		comp3.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		Label opponentLabel = new Label(comp3, SWT.NONE);
		opponentLabel.setText(Messages.getString("PreferenceDialog.Label.OpponentsList")); //$NON-NLS-1$
		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gd.horizontalSpan = 2;
		opponentLabel.setLayoutData(gd);

		myOpponentsList = new Table(comp3, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.SINGLE);
		gd = new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false);
		gd.heightHint = 120;
		gd.widthHint = 80;
		myOpponentsList.setLayoutData(gd);
		// Selecting an opponent changes which name the previews use, and it enables Edit and
		// Delete.
		myOpponentsList.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				updateControls();
				onGenerateFolderExamples();
			}
		});

		// A null list leaves the table empty. Otherwise each name becomes one row, in the stored
		// order.
		String[] names = myPreferences.getOpponentList();
		if (names != null) {
			for (int index = 0; index < names.length; index++) {
				String oppName = names[index];
				TableItem item = new TableItem(myOpponentsList, SWT.NONE);
				item.setText(oppName);
			}
		}

		Composite btnComp = new Composite(comp3, SWT.NONE);
		GridLayout btnLayout = new GridLayout();
		btnLayout.horizontalSpacing = 0;
		btnLayout.verticalSpacing = 0;
		btnLayout.marginLeft = 0;
		btnLayout.marginHeight = 0;
		btnComp.setLayout(btnLayout);
		btnComp.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		Button addBn = new Button(btnComp, SWT.PUSH);
		addBn.setText(Messages.getString("PreferenceDialog.Label.Add")); //$NON-NLS-1$
		addBn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The validator argument is null, so any value is accepted, including an empty
				// string or a duplicate name.
				InputDialog dialog = new InputDialog(getParentShell(), Messages
						.getString("PreferenceDialog.Title.AddOpponent"), //$NON-NLS-1$
						Messages.getString("PreferenceDialog.Prompt.AddOpponent"), //$NON-NLS-1$
						null, null);
				if (dialog.open() == Window.OK) {
					String value = dialog.getValue();
					// The new name is appended at the end of the table and is not selected.
					TableItem item = new TableItem(myOpponentsList, SWT.NONE);
					item.setText(value);
				}
			}
		});
		GridData btnGridData = new GridData();
		btnGridData.widthHint = 70;
		addBn.setLayoutData(btnGridData);

		myOppEditButton = new Button(btnComp, SWT.PUSH);
		myOppEditButton.setText(Messages.getString("PreferenceDialog.Label.Edit")); //$NON-NLS-1$
		myOppEditButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// The table is SINGLE-select, so at most one row is selected, and only
				// selection[0] is edited.
				TableItem[] selection = myOpponentsList.getSelection();
				if (selection == null || selection.length == 0) {
					return;
				}
				InputDialog dialog = new InputDialog(getParentShell(), Messages
						.getString("PreferenceDialog.Title.EditOpponent"), //$NON-NLS-1$
						Messages.getString("PreferenceDialog.Prompt.EditOpponent"), //$NON-NLS-1$
						selection[0].getText(), null);
				if (dialog.open() == Window.OK) {
					String value = dialog.getValue();
					selection[0].setText(value);
				}
			}
		});
		GridData btnGridData2 = new GridData();
		btnGridData2.widthHint = 70;
		myOppEditButton.setLayoutData(btnGridData2);

		myOppDelButton = new Button(btnComp, SWT.PUSH);
		myOppDelButton.setText(Messages.getString("PreferenceDialog.Label.Delete")); //$NON-NLS-1$
		myOppDelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				// getSelectionIndex returns -1 when nothing is selected, so the button does
				// nothing in that case.
				int index = myOpponentsList.getSelectionIndex();
				if (index == -1) {
					return;
				}
				myOpponentsList.remove(index);
				// After removal nothing is selected. This call disables Edit and Delete, and the
				// preview falls back to the first remaining opponent, or to an empty name.
				updateControls();
				onGenerateFolderExamples();
			}
		});
		GridData btnGridData3 = new GridData();
		btnGridData3.widthHint = 70;
		myOppDelButton.setLayoutData(btnGridData3);

		return group;
	}

	private void fillExampleComposite(Composite comp) {
		// Builds the two read-only preview fields used by onGenerateFolderExamples. Each sits
		// under its own label in a composite indented 12 pixels.
		Label exHeaderLabel = new Label(comp, SWT.NONE);
		exHeaderLabel.setText(Messages.getString("PreferenceDialog.Label.FolderNameEx")); //$NON-NLS-1$

		Composite interleaveComp = new Composite(comp, SWT.NONE);
		GridLayout interleaveLayout = new GridLayout(1, false);
		interleaveLayout.horizontalSpacing = 4;
		interleaveLayout.marginLeft = 12;
		interleaveLayout.marginRight = 0;
		interleaveLayout.marginHeight = 0;
		interleaveLayout.verticalSpacing = 4;
		interleaveComp.setLayout(interleaveLayout);
		interleaveComp.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Label forLabel = new Label(interleaveComp, SWT.NONE);
		forLabel.setText(Messages.getString("PreferenceDialog.Label.OpponentTurns")); //$NON-NLS-1$
		// MULTI and WRAP let a long generated folder name wrap instead of being cut off.
		myForOpponentExampleText = new Text(interleaveComp, SWT.READ_ONLY | SWT.BORDER | SWT.MULTI | SWT.WRAP);
		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		myForOpponentExampleText.setLayoutData(gd);

		Composite interleaveComp2 = new Composite(comp, SWT.NONE);
		GridLayout interleaveLayout2 = new GridLayout(1, false);
		interleaveLayout2.horizontalSpacing = 4;
		interleaveLayout2.marginLeft = 12;
		interleaveLayout2.marginRight = 0;
		interleaveLayout2.marginHeight = 0;
		interleaveLayout2.verticalSpacing = 4;
		interleaveComp2.setLayout(interleaveLayout2);
		interleaveComp2.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));

		Label fromLabel = new Label(interleaveComp2, SWT.NONE);
		fromLabel.setText(Messages.getString("PreferenceDialog.Label.MyTurns")); //$NON-NLS-1$
		myFromOpponentExampleText = new Text(interleaveComp2, SWT.READ_ONLY | SWT.BORDER | SWT.MULTI | SWT.WRAP);
		gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		myFromOpponentExampleText.setLayoutData(gd);
	}

	private Composite createShareRootDirGroup(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString("PreferenceDialog.Title.FileShareRootDirGroup")); //$NON-NLS-1$
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label label = new Label(group, SWT.NONE);
		label.setText(Messages.getString("PreferenceDialog.Label.Directory")); //$NON-NLS-1$

		Text dirText = new Text(group, SWT.BORDER);
		// As in the archive group, this text field stays local and only the browse listener
		// receives the key.
		dirText.setText(myPreferences.getStringProperty("PREF_FILE_SHARE_ROOT_DIR")); //$NON-NLS-1$
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.minimumWidth = 250;
		dirText.setLayoutData(gd);

		Button browseBtn = new Button(group, SWT.NONE);
		browseBtn.setText(Messages.getString("PreferenceDialog.Label.Browse")); //$NON-NLS-1$
		browseBtn.addSelectionListener(new BrowseDirectoryListener(getParentShell(), dirText, Messages
				.getString("PreferenceDialog.Prompt.FileShareRootDir"), getParentShell().getText(), //$NON-NLS-1$
				myPreferences, "PREF_FILE_SHARE_ROOT_DIR")); //$NON-NLS-1$

		return group;
	}

	private Composite createTurnPreferencesComposite(TabFolder tabFolder) {
		// Stacks three groups top to bottom: installed programs, auto-refresh, and the late-turn
		// threshold.
		Composite comp = new Composite(tabFolder, SWT.NONE);
		GridLayout layout = new GridLayout();
		layout.marginHeight = 8;
		layout.marginWidth = 8;
		comp.setLayout(layout);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true));

		createInstallDirGroup(comp);

		createAutoRefreshGroup(comp);

		createLateTurnGroup(comp);

		return comp;
	}

	private Composite createGameNotesDirGroup(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString("PreferenceDialog.Label.GameNotesDir")); //$NON-NLS-1$
		GridLayout layout = new GridLayout(3, false);
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label label = new Label(group, SWT.NONE);
		label.setText(Messages.getString("PreferenceDialog.Label.Directory")); //$NON-NLS-1$

		Text dirText = new Text(group, SWT.BORDER);
		// Same pattern as the other directory groups: okPressed never reads this field, and the
		// key goes only to the browse listener.
		dirText.setText(myPreferences.getStringProperty("PREF_NOTES_STORAGE_DIR")); //$NON-NLS-1$
		GridData gd = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd.minimumWidth = 250;
		dirText.setLayoutData(gd);

		Button browseBtn = new Button(group, SWT.NONE);
		browseBtn.setText(Messages.getString("PreferenceDialog.Label.Browse")); //$NON-NLS-1$
		browseBtn.addSelectionListener(new BrowseDirectoryListener(getParentShell(), dirText, Messages
				.getString("PreferenceDialog.Prompt.SelectGameNotesDir"), getParentShell().getText(), //$NON-NLS-1$
				myPreferences, "PREF_NOTES_STORAGE_DIR")); //$NON-NLS-1$

		return group;
	}

	private Composite createInstallDirGroup(Composite parent) {

		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString("PreferenceDialog.Label.InstalledGames")); //$NON-NLS-1$
		GridLayout layout = new GridLayout(2, false);
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		// The stored token string is handed to InstalledProgramManager, which supplies the program
		// list shown below.
		String prefs = myPreferences.getStringProperty("PREF_GAME_INSTALLS"); //$NON-NLS-1$
		myProgramManager = new InstalledProgramManager(prefs);

		myInstalledProgramsList = new TableViewer(group, SWT.BORDER | SWT.V_SCROLL | SWT.FULL_SELECTION | SWT.SINGLE);

		TableColumn col1 = new TableColumn(myInstalledProgramsList.getTable(), SWT.LEFT);
		col1.setText(Messages.getString("PreferenceDialog.Column.Name")); //$NON-NLS-1$

		TableColumn col2 = new TableColumn(myInstalledProgramsList.getTable(), SWT.LEFT);
		col2.setText(Messages.getString("PreferenceDialog.Column.Path")); //$NON-NLS-1$

		myInstalledProgramsList.getTable().setHeaderVisible(true);

		GridData gd = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
		gd.heightHint = 120;
		myInstalledProgramsList.getTable().setLayoutData(gd);
		// Only the Edit and Delete states depend on this selection. The viewer fires this only on
		// user interaction, after every control has been built.
		myInstalledProgramsList.addSelectionChangedListener(new ISelectionChangedListener() {
			public void selectionChanged(SelectionChangedEvent event) {
				updateControls();
			}
		});

		myInstalledProgramsList.setLabelProvider(new InstalledProgramLabelProvider());
		myInstalledProgramsList.setContentProvider(new InstalledProgramContentProvider());

		// The viewer is given the manager's current program list. The label provider supplies the
		// Name and Path column texts.
		myInstalledProgramsList.setInput(myProgramManager.getInstalledPrograms());

		// Runs after setInput so the columns are sized to the loaded rows rather than to the
		// headers alone.
		packColumns();

		Composite btnComp = new Composite(group, SWT.NONE);
		GridLayout btnLayout = new GridLayout();
		btnLayout.horizontalSpacing = 0;
		btnLayout.verticalSpacing = 0;
		btnLayout.marginLeft = 0;
		btnLayout.marginHeight = 0;
		btnComp.setLayout(btnLayout);
		btnComp.setLayoutData(new GridData(SWT.BEGINNING, SWT.BEGINNING, false, false));

		Button addBn = new Button(btnComp, SWT.PUSH);
		addBn.setText(Messages.getString("PreferenceDialog.Label.Add")); //$NON-NLS-1$
		addBn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				onAddInstallProgram();
			}
		});
		GridData btnGridData = new GridData();
		btnGridData.widthHint = 70;
		addBn.setLayoutData(btnGridData);

		myEditButton = new Button(btnComp, SWT.PUSH);
		myEditButton.setText(Messages.getString("PreferenceDialog.Label.Edit")); //$NON-NLS-1$
		myEditButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				onEditInstallProgram();
			}
		});
		GridData btnGridData2 = new GridData();
		btnGridData2.widthHint = 70;
		myEditButton.setLayoutData(btnGridData2);

		myDelButton = new Button(btnComp, SWT.PUSH);
		myDelButton.setText(Messages.getString("PreferenceDialog.Label.Delete")); //$NON-NLS-1$
		myDelButton.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent event) {
				onDeleteInstallProgram();
			}
		});
		GridData btnGridData3 = new GridData();
		btnGridData3.widthHint = 70;
		myDelButton.setLayoutData(btnGridData3);

		return group;
	}

	/**
	 * Chooses an opponent name and has GameFileManager fill two empty builders with example folder
	 * names. The first is shown as the opponent-turn folder and the second as the my-turn folder.
	 */
	protected void onGenerateFolderExamples() {
		StringBuilder forOpponentName = new StringBuilder();
		StringBuilder fromOpponentName = new StringBuilder();

		String folderPrefix = myPrefixText.getText();
		String myName = myNameText.getText();
		String opponentName = ""; //$NON-NLS-1$
		// Opponent choice order: the selected row first, else the first row, else an empty name
		// when the table has no rows.
		TableItem[] selection = myOpponentsList.getSelection();
		if (selection != null && selection.length > 0) {
			opponentName = selection[0].getText();
		} else {
			if (myOpponentsList.getItemCount() > 0) {
				opponentName = myOpponentsList.getItem(0).getText();
			}
		}
		GameFileManager.generateStandardSharedDirNames(forOpponentName, fromOpponentName, folderPrefix, myName,
				opponentName);

		// Trailing whitespace is trimmed from both generated names before display.
		String forText = StringUtil.trimTrailingWhiteSpace(forOpponentName.toString());
		myForOpponentExampleText.setText(forText);
		String fromText = StringUtil.trimTrailingWhiteSpace(fromOpponentName.toString());
		myFromOpponentExampleText.setText(fromText);
	}

	protected void onAddInstallProgram() {
		// Passing null opens the edit dialog for a new entry. Cancel leaves both the manager and
		// the viewer unchanged.
		EditInstalledProgramDialog dialog = new EditInstalledProgramDialog(null, getParentShell());
		if (dialog.open() == Window.OK) {
			InstalledProgram newProg = dialog.getInstalledProgram();
			myProgramManager.add(newProg);
			// The viewer's input is re-read from the manager, then refreshed and the columns
			// repacked so the new row fits.
			myInstalledProgramsList.setInput(myProgramManager.getInstalledPrograms());
			myInstalledProgramsList.refresh();
			packColumns();
		}
	}

	protected void onEditInstallProgram() {
		InstalledProgram sel = null;

		// Only the first element of a structured selection is used. Anything that is not an
		// InstalledProgram leaves sel null, and then nothing happens.
		ISelection selection = myInstalledProgramsList.getSelection();
		if (!selection.isEmpty()) {
			if (selection instanceof IStructuredSelection) {
				Object obj = ((IStructuredSelection) selection).getFirstElement();
				if (obj instanceof InstalledProgram) {
					sel = (InstalledProgram) obj;
				}
			}
		}
		if (sel != null) {
			EditInstalledProgramDialog dialog = new EditInstalledProgramDialog(sel, getParentShell());
			if (dialog.open() == Window.OK) {
				InstalledProgram newProg = dialog.getInstalledProgram();
				// The old entry is replaced in the manager with the dialog's result, then the
				// viewer is rebuilt from the manager.
				myProgramManager.replace(sel, newProg);
				myInstalledProgramsList.setInput(myProgramManager.getInstalledPrograms());
				myInstalledProgramsList.refresh();
				packColumns();
			}
		}
	}

	protected void onDeleteInstallProgram() {
		InstalledProgram sel = null;

		// Same selection lookup as the edit handler. The matching program is removed from the
		// manager at once, with no confirmation.
		ISelection selection = myInstalledProgramsList.getSelection();
		if (!selection.isEmpty()) {
			if (selection instanceof IStructuredSelection) {
				Object obj = ((IStructuredSelection) selection).getFirstElement();
				if (obj instanceof InstalledProgram) {
					sel = (InstalledProgram) obj;
				}
			}
		}
		if (sel != null) {
			myProgramManager.remove(sel);
			myInstalledProgramsList.setInput(myProgramManager.getInstalledPrograms());
			myInstalledProgramsList.refresh();
			packColumns();
		}
	}

	/**
	 * Sizes each column to its content, then caps the path column at 300 pixels. For example, a
	 * path column that packs to 420 pixels is set to 300, while the name column is never capped.
	 */
	private void packColumns() {
		Table tbl = myInstalledProgramsList.getTable();
		for (int i = 0; i < tbl.getColumnCount(); i++) {
			tbl.getColumn(i).pack();
			if ((i == InstalledProgramLabelProvider.COLUMN_INDEX_PROGRAM_PATH)
					&& (tbl.getColumn(i).getWidth() > 300)) {
				tbl.getColumn(i).setWidth(300);
			}
		}
	}

	private Composite createAutoRefreshGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString("PreferenceDialog.Label.AutoRefresh")); //$NON-NLS-1$
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		myEnableAutoRefreshBtn = new Button(group, SWT.CHECK);
		// Auto-refresh defaults to on when the key has never been stored.
		myEnableAutoRefreshBtn.setSelection(myPreferences.getBooleanProperty(
				"PREF_AUTO_REFRESH_ENABLED", true)); //$NON-NLS-1$
		myEnableAutoRefreshBtn.setText(Messages.getString("PreferenceDialog.Label.EnableAutoRefresh")); //$NON-NLS-1$
		myEnableAutoRefreshBtn.addSelectionListener(new SelectionAdapter() {
			@Override
			public void widgetSelected(SelectionEvent e) {
				super.widgetSelected(e);
				// Toggling the check box enables or disables the interval field through
				// updateControls.
				updateControls();
			}
		});
		GridData gd = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);

		myEnableAutoRefreshBtn.setLayoutData(gd);

		Composite comp = new Composite(group, SWT.NONE);
		GridLayout layout1 = new GridLayout(2, false);
		layout1.horizontalSpacing = 4;
		layout1.marginLeft = 12;
		layout1.marginRight = 0;
		layout1.marginHeight = 0;
		layout1.verticalSpacing = 0;
		comp.setLayout(layout1);
		comp.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label label = new Label(comp, SWT.NONE);
		label.setText(Messages.getString("PreferenceDialog.Label.RefreshInterval")); //$NON-NLS-1$

		myRefreshTimeText = new Text(comp, SWT.BORDER | SWT.SINGLE | SWT.RIGHT);

		// The key is spelled "PERIDO" and must match the key okPressed writes. The default is 5.
		int prevVal = myPreferences.getIntProperty("PREF_AUTO_REFRESH_PERIDO", 5); //$NON-NLS-1$
		myRefreshTimeText.setText(Integer.toString(prevVal));

		GridData gd1 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd1.widthHint = 30;
		myRefreshTimeText.setLayoutData(gd1);
		// The verify listener is attached after the initial setText, so it only filters later
		// edits.
		myRefreshTimeText.addVerifyListener(new NumbersOnlyVerifyListener());

		return group;
	}

	private Composite createLateTurnGroup(Composite parent) {
		Group group = new Group(parent, SWT.NONE);
		group.setText(Messages.getString("PreferenceDialog.Label.LateTurnWarning")); //$NON-NLS-1$
		// Five columns: label, days field, "days", hours field, "hours". The legend composite
		// below spans all five.
		GridLayout layout = new GridLayout(5, false);
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 4;
		layout.marginWidth = 8;
		layout.marginHeight = 8;
		group.setLayout(layout);
		group.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));

		Label onTimeLabel = new Label(group, SWT.NONE);
		onTimeLabel.setText(Messages.getString("PreferenceDialog.Label.OnTimeThreshold")); //$NON-NLS-1$

		int startValue = myPreferences.getIntProperty("PREF_TURN_THRESHOLD_HOURS", 24); //$NON-NLS-1$
		// The stored total hours are split for display. The default 24 becomes 1 day and 0 hours,
		// and 50 becomes 2 days and 2 hours.
		int startDays = startValue / 24;
		int startHours = startValue % 24;

		myDaysValue = new Text(group, SWT.BORDER | SWT.SINGLE | SWT.RIGHT);
		myDaysValue.setText(Integer.toString(startDays));
		GridData gd1 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd1.widthHint = 20;
		myDaysValue.setLayoutData(gd1);
		myDaysValue.addVerifyListener(new NumbersOnlyVerifyListener());

		Label daysLabel = new Label(group, SWT.NONE);
		daysLabel.setText(Messages.getString("PreferenceDialog.Label.Days")); //$NON-NLS-1$

		myHoursValue = new Text(group, SWT.BORDER | SWT.SINGLE | SWT.RIGHT);
		myHoursValue.setText(Integer.toString(startHours));
		GridData gd2 = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
		gd2.widthHint = 20;
		myHoursValue.setLayoutData(gd2);
		myHoursValue.addVerifyListener(new NumbersOnlyVerifyListener());

		Label hoursLabel = new Label(group, SWT.NONE);
		hoursLabel.setText(Messages.getString("PreferenceDialog.Label.Hours")); //$NON-NLS-1$

		Composite exComp = new Composite(group, SWT.NONE);
		GridLayout exLayout = new GridLayout(2, false);
		exLayout.horizontalSpacing = 4;
		exLayout.marginWidth = 12;
		exLayout.marginRight = 0;
		exLayout.marginHeight = 0;
		exLayout.verticalSpacing = 2;
		exComp.setLayout(exLayout);
		GridData gd3 = new GridData(SWT.FILL, SWT.CENTER, true, false);
		gd3.horizontalSpan = 5;
		exComp.setLayoutData(gd3);

		Label goodLabel = new Label(exComp, SWT.NONE);
		// Each image is kept in a field so disposeImages can free it later.
		myGoodImage = ImageLoader.loadImage(ImageLoader.IMAGE_TURN_GOOD);
		goodLabel.setImage(myGoodImage);
		Label goodDescription = new Label(exComp, SWT.NONE);
		goodDescription.setText(Messages.getString("PreferenceDialog.Label.Description.OKTurn")); //$NON-NLS-1$

		Label warningLabel = new Label(exComp, SWT.NONE);
		myWarningImage = ImageLoader.loadImage(ImageLoader.IMAGE_TURN_WARNING);
		warningLabel.setImage(myWarningImage);
		Label warningDescription = new Label(exComp, SWT.NONE);
		warningDescription.setText(Messages.getString("PreferenceDialog.Label.Description.WarningTurn1")); //$NON-NLS-1$

		// An empty label fills the image column, so the second warning line lines up under the
		// first warning text.
		new Label(exComp, SWT.NONE);
		Label warningDescription2 = new Label(exComp, SWT.NONE);
		warningDescription2.setText(Messages.getString("PreferenceDialog.Label.Description.WarningTurn2")); //$NON-NLS-1$

		Label lateLabel = new Label(exComp, SWT.NONE);
		myLateImage = ImageLoader.loadImage(ImageLoader.IMAGE_TURN_LATE);
		lateLabel.setImage(myLateImage);
		Label lateDescription = new Label(exComp, SWT.NONE);
		lateDescription.setText(Messages.getString("PreferenceDialog.Label.Description.ErrorTurn")); //$NON-NLS-1$

		Label unmanagedLabel = new Label(exComp, SWT.NONE);
		myUnmanagedImage = ImageLoader.loadImage(ImageLoader.IMAGE_TURN_UNMANAGED);
		unmanagedLabel.setImage(myUnmanagedImage);
		Label unknownDescription = new Label(exComp, SWT.NONE);
		unknownDescription.setText(Messages.getString("PreferenceDialog.Label.NotManaged")); //$NON-NLS-1$

		return group;
	}

	/**
	 * Syncs enabled states with the current selections: the interval field follows the check box,
	 * and each list's Edit and Delete buttons are enabled only while that list has a selection.
	 * All fields it touches must already exist, which is why createDialogArea calls it last.
	 */
	private void updateControls() {

		boolean autoRefresh = myEnableAutoRefreshBtn.getSelection();
		if (autoRefresh) {
			this.myRefreshTimeText.setEnabled(true);
		} else {
			this.myRefreshTimeText.setEnabled(false);
		}
		
		boolean sel = false;
		ISelection selection = myInstalledProgramsList.getSelection();
		if (!selection.isEmpty()) {
			sel = true;
		}
		myEditButton.setEnabled(sel);
		myDelButton.setEnabled(sel);

		boolean oppSel = false;
		TableItem[] selItems = myOpponentsList.getSelection();
		if ((selItems != null) && (selItems.length > 0)) {
			oppSel = true;
		}
		myOppEditButton.setEnabled(oppSel);
		myOppDelButton.setEnabled(oppSel);

	}

	@Override
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		newShell.setText(Messages.getString("PreferenceDialog.Title.PreferenceDialog")); //$NON-NLS-1$
	}

	@Override
	protected void okPressed() {
		// The manager's current list, including any unsaved adds, edits and deletes, is turned
		// into a single token string.
		String installProgList = InstalledProgramManager.createInstalledProgramsToken(myProgramManager);
		myPreferences.setStringProperty("PREF_GAME_INSTALLS", installProgList); //$NON-NLS-1$

		String timeStr = myRefreshTimeText.getText();
		Integer timeValue = null;
		// An empty field, or digits too large for an int, throws NumberFormatException and leaves
		// timeValue null.
		try {
			timeValue = Integer.valueOf(timeStr);
		} catch (NumberFormatException nfe) {
			// ignore it
		}
		// Only values from 1 to 999 are stored. For example, "0", "1000" or an empty field keeps
		// the previously stored interval.
		if ((timeValue != null) && (timeValue > 0) && (timeValue < 1000)) {
			myPreferences.setIntProperty("PREF_AUTO_REFRESH_PERIDO", timeValue); //$NON-NLS-1$
		}

		// The check box is saved whether or not the interval was accepted.
		boolean autoRefresh = myEnableAutoRefreshBtn.getSelection();
		myPreferences.setBooleanProperty("PREF_AUTO_REFRESH_ENABLED", autoRefresh); //$NON-NLS-1$

		String daysTxt = myDaysValue.getText();
		String hoursTxt = myHoursValue.getText();
		Integer daysVal = null;
		Integer hoursVal = null;
		Integer total = null;
		// Both fields must parse, or nothing is stored. Days "2" and hours "5" gives 53. An empty
		// hours field keeps the old threshold. Hours are not limited to 0–23, so days "1" and
		// hours "30" gives 54.
		try {
			daysVal = Integer.valueOf(daysTxt);
			hoursVal = Integer.valueOf(hoursTxt);
			total = daysVal * 24 + hoursVal;
		} catch (NumberFormatException nfe) {
			// ignore it
		}
		if (total != null) {
			myPreferences.setIntProperty("PREF_TURN_THRESHOLD_HOURS", total); //$NON-NLS-1$
		}

		// Prefix and name are saved exactly as typed, even when empty.
		String prefix = myPrefixText.getText();
		myPreferences.setStringProperty("PREF_FILE_SHARE_SUB_DIR_PREFIX", prefix); //$NON-NLS-1$
		String name = myNameText.getText();
		myPreferences.setStringProperty("PREF_MY_NAME", name); //$NON-NLS-1$

		// Table rows are copied in order into the array that becomes the stored opponent list.
		TableItem[] items = myOpponentsList.getItems();
		String[] names = new String[items.length];
		for (int i = 0; i < items.length; i++) {
			String txt = items[i].getText();
			names[i] = txt;
		}
		myPreferences.setOpponentsList(names);

		// getPattern returns null for the locale-default entry. A non-null pattern is test-built
		// with SimpleDateFormat, which throws IllegalArgumentException on an illegal pattern, and
		// in that case null is stored instead.
		String format = myFormatChangeListener.getPattern();
		if (format != null) {
			try {
				new SimpleDateFormat(format);
			} catch (Exception e) {
				format = null;
			}
		}
		myPreferences.setStringProperty("PREF_DATE_FORMAT", format); //$NON-NLS-1$

		boolean detailsOn = myDetailButton.getSelection();
		myPreferences.setBooleanProperty("PREF_DETAIL_LOGGING_ON", detailsOn); //$NON-NLS-1$

		// Images are freed before super.okPressed closes the dialog.
		disposeImages();

		super.okPressed();
	}

	/**
	 * Cancel frees the images and the program manager as closing from the title bar does.
	 */
	@Override
	protected void cancelPressed() {
		disposeImages();
		myProgramManager.dispose();
		myProgramManager = null;
		super.cancelPressed();
	}

	@Override
	protected void handleShellCloseEvent() {
		// A title-bar close reaches this method instead of cancelPressed, so it repeats the same
		// cleanup.
		disposeImages();
		myProgramManager.dispose();
		myProgramManager = null;
		super.handleShellCloseEvent();
	}

	/**
	 * Each field is set to null after dispose, so calling this from okPressed, cancelPressed and
	 * handleShellCloseEvent does no harm.
	 */
	private void disposeImages() {
		if (myGoodImage != null) {
			myGoodImage.dispose();
			myGoodImage = null;
		}
		if (myLateImage != null) {
			myLateImage.dispose();
			myLateImage = null;
		}
		if (myWarningImage != null) {
			myWarningImage.dispose();
			myWarningImage = null;
		}
		if (myUnmanagedImage != null) {
			myUnmanagedImage.dispose();
			myUnmanagedImage = null;
		}
	}

	//
	// Inner Class
	//
	private final class NumbersOnlyVerifyListener implements VerifyListener {
		/**
		 * Allows only the digits 0–9, Delete and Backspace. Any other character, including '-',
		 * cancels the edit, so the value can never be negative.
		 */
		public void verifyText(VerifyEvent e) {
			if ((e.character >= '0' && e.character <= '9') || (e.character == SWT.DEL)
					|| (e.character == SWT.BS)) {
				// allow it
			} else {
				e.doit = false;
			}
		}
	}

	private final class ExampleNameChangeListener implements ModifyListener {
		/**
		 * Each prefix or name edit regenerates both folder-name previews.
		 */
		public void modifyText(ModifyEvent e) {
			onGenerateFolderExamples();
		}
	}

	/**
	 * Keeps the combo and the sample field together. It redraws the sample when an entry is
	 * picked, when Enter is pressed, or when the text is typed, and it maps the combo state to a
	 * pattern for okPressed.
	 */
	private final class FormatChoiceChangeListener implements SelectionListener, ModifyListener {

		private Text mySampleText;

		private Combo myFormatChoice;

		public FormatChoiceChangeListener(Combo formatChoice, Text sampleText) {
			mySampleText = sampleText;
			myFormatChoice = formatChoice;
		}

		public void widgetSelected(SelectionEvent e) {
			updateFormatSample();
		}

		public void widgetDefaultSelected(SelectionEvent e) {
			updateFormatSample();
		}

		public void modifyText(ModifyEvent e) {
			updateFormatSample();
		}

		/**
		 * Index 0, the locale default, gives null. Index 1 or higher gives that list entry. An
		 * index of -1, meaning typed text, gives the text, so typing "dd.MM.yyyy" returns that
		 * string.
		 */
		public String getPattern() {
			int index = myFormatChoice.getSelectionIndex();
			String pattern = null;
			if (index == 0) {
				pattern = null;
			} else if (index > 0) {
				pattern = myFormatChoice.getItem(index);
			} else {
				pattern = myFormatChoice.getText();
			}
			return pattern;
		}

		private void updateFormatSample() {

			DateFormat df;
			// The locale is built from the user.language and user.country system properties, with
			// country defaulting to an empty string. The format uses SHORT date and SHORT time.
			df = DateFormat.getDateTimeInstance(DateFormat.SHORT, DateFormat.SHORT, new Locale(System
					.getProperty("user.language"), System.getProperty("user.country", ""))); //$NON-NLS-1$ //$NON-NLS-2$
			String pattern = getPattern();
			if (pattern != null) {
				// A partly typed or illegal pattern throws, and the sample keeps showing the
				// locale format instead.
				try {
					df = new SimpleDateFormat(pattern);
				} catch (Exception e) {
					// use default for locale
				}
			}

			// The sample is the current time, formatted with whichever format was chosen above.
			mySampleText.setText(df.format(Calendar.getInstance().getTime()));

		}
	}

}
