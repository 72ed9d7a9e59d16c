/*
 * Modal JFace dialog that creates or edits an InstalledProgram from four fields: game name,
 * executable (a .app bundle on Mac), game files directory and optional icon. Browsing for the
 * executable also fills the game files field with a guessed directory under OS-specific rules.
 * Edits to the executable or icon field refresh a 16x16 preview through updateIcon, which owns one
 * Image that is disposed on every refresh and when the dialog closes. okPressed validates the
 * fields in a fixed order and only then builds a new InstalledProgram, which getInstalledProgram
 * returns; cancel sets it to null.
 */
package com.alrolix.whoseturnisit.preferences;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;
import com.alrolix.lcommon.swtos.OSUtil;
import com.alrolix.lcommon.swtutil.OSInfo;
import com.alrolix.lcommon.util.file.FileHelper;
import com.alrolix.whoseturnisit.Messages;
import com.alrolix.whoseturnisit.programs.InstalledProgram;

import java.io.File;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.SWTException;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.FileDialog;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The program passed in only seeds the fields; it is never changed. After OK it is replaced by a
 * new object, after Cancel it becomes null, and closing the window leaves it as given.
 */
public class EditInstalledProgramDialog extends Dialog {

	////
	//// Instance Data
	////
	
	private InstalledProgram myInstalledProgram;
	
	private Text myGameNameText;
	private Text myProgramText;
	private Text myGameFilesText;
	private Text myIconText;
	
	/**
	 * The preview image; non-null only while shown, and always disposed before being replaced.
	 */
	private Image myIcon;
	private Label myPreviewIcon;
	
	/****************************************
	 * Common string constants and paths
	 ****************************************/

	private static final String COMBAT_MISSION_DIR = "Combat Mission";
    /**
     * The next constants are the folder names used to guess a game files directory from the chosen
     * executable.
     */
    private static final String BATTLEFRONT_DIR = "Battlefront";
	private static final String CM_PREFIX = "CM ";
	private static final String GAME_FILES_DIR = "Game Files";
	
	private static final String CONTENT_DIR = "Contents";
	private static final String RESOURCES_DIR = "Resources";
	
	private static final String NORMANDY_EXE_NAME = "normandy";
	
	////
	//// Code
	////
	
	public EditInstalledProgramDialog(InstalledProgram program, Shell parentShell) {
		super(parentShell);
		myInstalledProgram = program;
	}
	
	public InstalledProgram getInstalledProgram() {
		return myInstalledProgram;
	}
	
	protected Control createDialogArea(Composite parent) {
		Composite composite = (Composite) super.createDialogArea(parent);
		createControls(composite);
		
		return composite;
	}
	
	/**
	 * Builds four rows top to bottom: name with preview, executable, game files directory, icon.
	 * The modify listeners are added only after each field is prefilled, because updateIcon reads
	 * both myProgramText and myIconText; a listener firing on the prefill of myProgramText would
	 * run before myIconText exists.
	 */
	private Composite createControls(Composite parent) {

		Composite composite = new Composite(parent, SWT.NONE);
		GridLayout layout = new GridLayout(1, false);
		layout.horizontalSpacing = 4;
		layout.verticalSpacing = 8;
		layout.marginWidth = 0;
		layout.marginHeight = 0;
		composite.setLayout(layout);
		composite.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		{
			// Three columns: label, fixed-width name field and a 16x16 slot for the preview icon.
			Composite c = new Composite(composite, SWT.NONE);
			GridLayout l = new GridLayout(3, false);
			l.horizontalSpacing = 4;
			l.verticalSpacing = 0;
			l.marginWidth = 0;
			c.setLayout(l);
			c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			{
				Label l2 = new Label(c, SWT.NONE);
				l2.setText(Messages.getString("EditInstalledProgramDialog.Label.Name"));
				
				myGameNameText = new Text(c, SWT.BORDER);
				GridData g = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
				g.widthHint = 100;
				myGameNameText.setLayoutData(g);
				
				if (myInstalledProgram != null)
					myGameNameText.setText(myInstalledProgram.getName());
				
				myPreviewIcon = new Label(c, SWT.NONE);
				g = new GridData(SWT.BEGINNING, SWT.CENTER, false, false);
				g.widthHint = 16;
				g.heightHint = 16;
				myPreviewIcon.setLayoutData(g);
				// Starts empty; the updateIcon call at the end of createControls fills it once
				// every field exists.
				myPreviewIcon.setImage(null);
			}
		}
		{
			// Label spans both columns so the text field and Browse button share the row below it.
			Composite c = new Composite(composite, SWT.NONE);
			GridLayout l = new GridLayout(2, false);
			l.horizontalSpacing = 4;
			l.verticalSpacing = 0;
			l.marginWidth = 0;
			c.setLayout(l);
			c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			{
				Label l2 = new Label(c, SWT.NONE);
				l2.setText(Messages.getString("EditInstalledProgramDialog.Label.GameExeFile"));
				GridData g = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
				g.horizontalSpan = 2;
				l2.setLayoutData(g);
			
				myProgramText = new Text(c, SWT.BORDER);
				g = new GridData(SWT.FILL, SWT.CENTER, true, false);
				g.minimumWidth = 450;
				myProgramText.setLayoutData(g);
				
				if (myInstalledProgram != null)
					myProgramText.setText(myInstalledProgram.getSelectedExeFile().getAbsolutePath());
				
				// The preview falls back to the executable's own icon, so a changed path must
				// refresh it too.
				myProgramText.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent me) {
						updateIcon();
					}
				});
				
				Button b = new Button(c, SWT.NONE);
				b.setText(Messages.getString("PreferenceDialog.Label.Browse"));
				b.addSelectionListener( new SelectionAdapter() {
					// Get the path to our main exe file/directory.
					public void widgetSelected(SelectionEvent event) {
						
						// A cancelled file dialog gives null, which clears the field; a chosen
						// path also overwrites the game files field with the guessed directory, or
						// with "" if the guess does not exist.
						String s = getProgramPath();
						if (s != null) {
							myProgramText.setText(s);
							
							String e = autoDetectGameFilesPath(s);
							
							myGameFilesText.setText(e);
						}
						else
							myProgramText.setText("");
						
						// Re-packs the shell so it grows to fit the longer paths just entered.
						EditInstalledProgramDialog.this.getShell().pack();
					}
					
					// Both helpers return a path string, never null, so the null test always
					// passes; a guessed directory that does not exist becomes "", which leaves the
					// game files field empty.
					private String autoDetectGameFilesPath(String s) {
						
						String dir = "";
						
						if (OSInfo.getOS() == OSInfo.OS.MAC)
							dir = autoDetectGameFilesPathMac(s);
						else
							dir = autoDetectGameFilesPathWin(s);
						
						if (dir != null) {
							File d = new File(dir);
							if (!d.exists())
								dir = ""; // blank it out.
						}
						
						return dir;
					}
					
					private String autoDetectGameFilesPathWin(String s) {
						
						String path = "";
						
						// Matches "normandy" anywhere in the lowercased path, folder names
						// included; the guess is then a "Game Files" folder next to the
						// executable, for example C:\Games\X\Normandy.exe gives C:\Games\X\Game
						// Files.
						if (s.toLowerCase().contains(NORMANDY_EXE_NAME)) { 
							File f = new File(s);
							if (f != null && f.exists()) {
								File d = f.getParentFile();
								d = new File(d, GAME_FILES_DIR);
								path = d.getAbsolutePath();
							}
						} else {
							// Otherwise the guess lives under the user's data directory: element 0
							// of splitNameAndExtension, minus a leading "CM ", names the game
							// folder, so a name of "CM Foo" gives <data dir>/Battlefront/Combat
							// Mission/Foo/Game Files.
							File dataDir = FileHelper.getUsersDataDirectory();
							
							File f = new File(s);
							if (f != null && f.exists()) {
								String name = FileHelper.splitNameAndExtension(f)[0];
								if (name.startsWith(CM_PREFIX))
									name = name.substring(CM_PREFIX.length());
								File d = new File(dataDir, BATTLEFRONT_DIR + File.separator + COMBAT_MISSION_DIR + File.separator + name + File.separator + GAME_FILES_DIR);
								path = d.getAbsolutePath();
							}
						}
						
						return path;
					}
					
					// On Mac the selected .app is a directory, so the guess is inside the bundle,
					// at Foo.app/Contents/Resources/Game Files.
					private String autoDetectGameFilesPathMac(String s) {
						
						String path = "";
						
						File f = new File(s);
						if (f != null && f.exists()) {
							File d = new File(f, CONTENT_DIR);
							d = new File(d, RESOURCES_DIR);
							d = new File(d, GAME_FILES_DIR);
							
							path = d.getAbsolutePath();
						}
						
						return path;
					}
					
					private String getProgramPath() {
						if (OSInfo.getOS() == OSInfo.OS.MAC)
							return getProgramPathMac();
						else
							return getProgramPathWin();
					}
					
					private String getProgramPathWin() {
						FileDialog fd = new FileDialog(EditInstalledProgramDialog.this.getShell());
						String [] filterNames = new String [] {Messages.getString("EditInstalledProgramDialog.FilterName.ProgramFiles"),
																Messages.getString("EditInstalledProgramDialog.FilterName.AllFiles")};
						// One pattern entry holds both extensions, separated by ";"; the second
						// entry lets any file be picked.
						String [] filterExtensions = new String [] {"*.exe;*.com", "*.*"}; // Windows wild cards 
						
						fd.setFilterNames(filterNames);
						fd.setFilterExtensions(filterExtensions);
						
						// Opens in the folder of the currently entered executable when that file
						// exists; otherwise the filter path stays null.
						String path = null;
						String exePath = myProgramText.getText();
						if (exePath != null && exePath.length() > 0) {
							File f = new File(exePath);
							if (f.exists()) {
								path = f.getParent();
							}
						}
						fd.setFilterPath(path);
						
						return fd.open();
					}
					
					private String getProgramPathMac() {
						FileDialog fd = new FileDialog(EditInstalledProgramDialog.this.getShell());
						String [] filterNames = new String [] {Messages.getString("EditInstalledProgramDialog.FilterName.ProgramFiles"),
																Messages.getString("EditInstalledProgramDialog.FilterName.AllFiles")};
						String [] filterExtensions = new String [] {"*.app", "*.*"};
						
						fd.setFilterNames(filterNames);
						fd.setFilterExtensions(filterExtensions);
						
						// Mac browsing always starts in /Applications, whatever the field holds.
						fd.setFilterPath("/Applications");
						
						return fd.open();
					}
				});
			}
		}
		{
			Composite c = new Composite(composite, SWT.NONE);
			GridLayout l = new GridLayout(2, false);
			l.horizontalSpacing = 4;
			l.verticalSpacing = 0;
			l.marginWidth = 0;
			c.setLayout(l);
			c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			{
				Label l2 = new Label(c, SWT.NONE);
				l2.setText(Messages.getString("EditInstalledProgramDialog.Label.GameFilesDir"));
				GridData g = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
				g.horizontalSpan = 2;
				l2.setLayoutData(g);
				
				myGameFilesText = new Text(c, SWT.BORDER);
				g = new GridData(SWT.FILL, SWT.CENTER, true, false);
				g.minimumWidth = 450;
				myGameFilesText.setLayoutData(g);
				
				if (myInstalledProgram != null)
					myGameFilesText.setText(myInstalledProgram.getGameFilesDir().getAbsolutePath());
				
				Button b = new Button(c, SWT.NONE);
				b.setText(Messages.getString("PreferenceDialog.Label.Browse"));
				b.addSelectionListener( new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
				        // Starts in the parent of the current directory, so the current choice
				        // shows as an entry there; cancelling clears the field.
				        DirectoryDialog dd = new DirectoryDialog(EditInstalledProgramDialog.this.getShell());
				        
						String path = null;
						String exePath = myGameFilesText.getText();
						if (exePath != null && exePath.length() > 0) {
							File f = new File(exePath);
							if (f.exists()) {
								path = f.getParent();
							}
						}
						dd.setFilterPath(path);
				        
				        String dialogResult = dd.open();
				        if (dialogResult != null) {
				        	myGameFilesText.setText(dialogResult);
				        }
				        else {
				        	myGameFilesText.setText("");
				        }
					}
				});
			}
		}
		{
			Composite c = new Composite(composite, SWT.NONE);
			GridLayout l = new GridLayout(2, false);
			l.horizontalSpacing = 4;
			l.verticalSpacing = 0;
			l.marginWidth = 0;
			c.setLayout(l);
			c.setLayoutData(new GridData(SWT.FILL, SWT.BEGINNING, true, false));
			{
				Label l2 = new Label(c, SWT.NONE);
				l2.setText(Messages.getString("EditInstalledProgramDialog.Label.GameIconFile"));
				GridData g = new GridData(SWT.FILL, SWT.BEGINNING, true, false);
				g.horizontalSpan = 2;
				l2.setLayoutData(g);
			
				myIconText = new Text(c, SWT.BORDER);
				g = new GridData(SWT.FILL, SWT.CENTER, true, false);
				g.minimumWidth = 450;
				myIconText.setLayoutData(g);
				
				if (myInstalledProgram != null && myInstalledProgram.getIconFile() != null)
					myIconText.setText(myInstalledProgram.getIconFile().getAbsolutePath());
				
				myIconText.addModifyListener(new ModifyListener() {
					public void modifyText(ModifyEvent me) {
						updateIcon();
					}
				});
				
				Button b = new Button(c, SWT.NONE);
				b.setText(Messages.getString("PreferenceDialog.Label.Browse"));
				b.addSelectionListener( new SelectionAdapter() {
					public void widgetSelected(SelectionEvent event) {
				        FileDialog fd = new FileDialog(EditInstalledProgramDialog.this.getShell());
				        String [] filterNames = new String [] {Messages.getString("EditInstalledProgramDialog.FilterName.ImageFiles"),
				        										Messages.getString("EditInstalledProgramDialog.FilterName.AllFiles")};
				        // Image types for the icon; the second entry allows any file, and a file
				        // that is not an image is caught when the preview is built.
				        String [] filterExtensions = new String [] {"*.gif;*.jpg;*.bmp;*.png", "*.*"};
				        
				        fd.setFilterNames(filterNames);
				        fd.setFilterExtensions(filterExtensions);
				        
						// As with the executable, browsing starts next to the current icon file if
						// it exists, and cancelling clears the field.
						String path = null;
						String desiredPath = myIconText.getText();
						if (desiredPath != null && desiredPath.length() > 0) {
							File f = new File(desiredPath);
							if (f.exists()) {
								path = f.getParent();
							}
						}
						fd.setFilterPath(path);
				        
				        String dialogResult = fd.open();
				        if (dialogResult != null) {
				        	myIconText.setText(dialogResult);
				        }
				        else {
				        	myIconText.setText("");
				        }
					}
				});
			}
		}
		
		// Safe only here, after all four text fields exist.
		updateIcon();
		
		return composite;
	}
	
	/**
	 * Tries the icon field first: an existing file is loaded as an Image, and an SWTException
	 * leaves myIcon null. Only then does it fall back to extracting the executable's icon through
	 * OSUtil, from a directory on Mac (the .app bundle) or a plain file elsewhere. If both fail
	 * the preview is cleared. The old image is disposed first, so myIcon is null when the checks
	 * below begin.
	 */
	protected void updateIcon() {
		
		disposePreviewIcon();
		
        String s = myIconText.getText();
        ImageData d = null;
        if (s != null && s.length() > 0) {
        	File f = new File(s);
        	if (f.exists() && f.isFile()) {
        		try {
        			myIcon = new Image(Display.getCurrent(), f.getAbsolutePath());
        		} catch (SWTException e) {
        			// Not a readable image, for example while its name is being typed.
        		}
        	}
        }
        if (myIcon == null) {
            s = myProgramText.getText();
            if (s != null && s.length() > 0) {
            	File f = new File(s);
            	if (f.exists()) {
            		// && binds tighter than ||, so this reads as (Mac and directory) or (not Mac
            		// and file).
            		if (OSInfo.getOS() == OSInfo.OS.MAC && f.isDirectory() || OSInfo.getOS() != OSInfo.OS.MAC && f.isFile()) {
            			try {
            				d = OSUtil.ExtractIcon(f.getAbsolutePath(), false);
            			} catch (Throwable t) {
            				// Any failure in icon extraction is logged and only leaves the preview
            				// empty.
            				GUIApplicationPolicy.getLog().log(t);
            			}
            			if (d != null)
            				myIcon = new Image(Display.getCurrent(), d);
            		}
            	}
            }        	
        }
        
        myPreviewIcon.setImage(myIcon);
        // The parent row is re-laid out so the label resizes to the new image.
        myPreviewIcon.getParent().pack();
	}
	
	protected void configureShell(Shell newShell) {
		super.configureShell(newShell);
		
		// No program passed in means this dialog is creating one, which picks the title.
		if (myInstalledProgram == null)
			newShell.setText(Messages.getString("EditInstalledProgramDialog.Title.Create"));
		else
			newShell.setText(Messages.getString("EditInstalledProgramDialog.Title.Edit"));
	}
	
	/**
	 * Checks run in this order: name, optional icon file, executable, game files directory. The
	 * first failure shows an error and returns, leaving the dialog open with its fields intact.
	 * Only when every check passes and the constructor succeeds is a new InstalledProgram stored
	 * and the dialog closed.
	 */
	protected void okPressed() {
		
		String name = myGameNameText.getText();
		if (!InstalledProgram.isValidName(name)) {
			reportValidationProblem(Messages.getString("EditInstalledProgramDialog.Error.MustHaveGameName"));
			return;
		}
		
		String str = myIconText.getText();
		File iconFile = null;
		// An empty icon field is allowed and leaves iconFile null.
		if (str != null && str.length() > 0) {
			iconFile = new File(str);
			if (!InstalledProgram.isValidIconFile(iconFile)) {
				reportValidationProblem(Messages.getString("EditInstalledProgramDialog.Error.InvalidIconFile"));
				return;
			}
		}
		
		str = myProgramText.getText();
		if (str != null && str.length() > 0) {
			File programFile = new File(str);
			if (!InstalledProgram.isValidExe(programFile)) {
				if (OSInfo.getOS() == OSInfo.OS.MAC) {
					reportValidationProblem(Messages.getString("EditInstalledProgramDialog.Error.MissingAppPath"));
					GUIApplicationPolicy.getLog().log("WTII Test: Mac Game executable invalid FAILURE" + " !exists" + !programFile.exists() + " isfile " + programFile.isFile() + " has .app extension " + !FileHelper.getFileExtension(programFile).equalsIgnoreCase("app"));
				} else {
					reportValidationProblem(Messages.getString("EditInstalledProgramDialog.Error.NeedValudExePath"));
					GUIApplicationPolicy.getLog().log("WTII Test: Win Game executable invalid FAILURE" + " !exists" + !programFile.exists() + " isdir " + programFile.isDirectory());
				}
				return;
			}
			
			str = myGameFilesText.getText();
			if (str != null && str.length() > 0) {
				File gameFilesDir = new File(str);
				if (!InstalledProgram.isValidGameFilesDir(gameFilesDir)) {
					reportValidationProblem(Messages.getString("EditInstalledProgramDialog.Error.NeedGameFilesDir"));
					GUIApplicationPolicy.getLog().log("WTII Test: game files dir invalid FAILURE" + " !exists " + !gameFilesDir.exists() + " !isdir " + !gameFilesDir.isDirectory());					
					return;
				}
				
					// Now create the new InstalledProgram with all valid input
				try {
					// A rejected argument keeps the dialog open, and the previous
					// myInstalledProgram stays unchanged.
					myInstalledProgram = new InstalledProgram(name, iconFile, programFile, gameFilesDir);
				} catch (IllegalArgumentException iae) {
					GUIApplicationPolicy.getLog().log("Internal Error:  Failed to create new InstalledProgram Object due to illegal argument exception: '" + iae.getMessage() + "'");
					getShell().getDisplay().asyncExec(new Runnable() {
						public void run() {
							MessageDialog.openWarning(EditInstalledProgramDialog.this.getShell(), EditInstalledProgramDialog.this.getShell().getText(), 
													"Internal Error.  Log file has more details for support.");
						}
					});
					return;
				}
				// The dialog closes first and the preview image is disposed after it.
				super.okPressed();
				disposeImages();
			} else {
				// Reached when the executable is valid but the game files field is empty.
				reportValidationProblem(Messages.getString("EditInstalledProgramDialog.Error.NeedGameFilesDir"));
				GUIApplicationPolicy.getLog().log("WTII Test: game files dir does not exist FAILURE dir null " + (str == null) + " length 0 " + (str.length() <= 0));
			}
				
		}
		else {
			// An empty executable field fails here, with a message worded for a Mac .app or for a
			// Windows executable.
			if (OSInfo.getOS() == OSInfo.OS.MAC)
				reportValidationProblem(Messages.getString("EditInstalledProgramDialog.Error.MissingAppPath"));
			else
				reportValidationProblem(Messages.getString("EditInstalledProgramDialog.Error.MissingExePath"));
			return;
		}
	}
	
	/**
	 * asyncExec defers the message box until the current button handler has returned, and shows it
	 * on the UI thread over the still-open dialog.
	 */
	private void reportValidationProblem(final String s) {
		getShell().getDisplay().asyncExec(new Runnable() {
			public void run() {
				MessageDialog.openError(EditInstalledProgramDialog.this.getShell(), EditInstalledProgramDialog.this.getShell().getText(), s);
			}
		});
	}
	
	/**
	 * A null result tells the caller that nothing was created or changed.
	 */
	protected void cancelPressed() {
		myInstalledProgram = null;
		super.cancelPressed();
		disposeImages();
	}
	
	/**
	 * Closing through the window frame skips cancelPressed, so the image is disposed here too;
	 * myInstalledProgram is left as it was.
	 */
	protected void handleShellCloseEvent() {
		disposeImages();
		super.handleShellCloseEvent();
	}
	
	private void disposeImages() {
		disposePreviewIcon();
	}
	
	/**
	 * Setting the field to null makes repeated calls harmless and is what lets updateIcon test
	 * myIcon for null after disposing it.
	 */
	private void disposePreviewIcon() {
		if (myIcon != null) {
			myIcon.dispose();
			myIcon = null;
		}		
	}
}
