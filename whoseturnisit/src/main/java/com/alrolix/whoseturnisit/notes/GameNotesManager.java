/*
 * Keeps a Text widget in sync with a per-game notes file. loadGameNotes first saves pending edits,
 * then reads "<game name>.txt" from the configured directory into the widget, and saveGameNotes
 * writes the widget's text back. When registered on the widget as its ModifyListener, it marks the
 * notes dirty on each edit, and the display helpers reset that flag after their own setText, so
 * only user edits lead to a write.
 */
package com.alrolix.whoseturnisit.notes;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;

import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.widgets.Text;

public class GameNotesManager implements ModifyListener {

	private String myNotesDirStr;
	private File myGameNotesFile;
	private boolean myGameNotesModified;
	private Text myNotes;
	
	public GameNotesManager(Text notes, String notesDirStr) {
		myNotes = notes;
		myNotesDirStr = notesDirStr;
	}
	
	//
	// Public Interface to manager
	//
	
	public void saveGameNotes() { 
		
		if (!myGameNotesModified)
			return;
		
		try {
			BufferedWriter bw = new BufferedWriter(new FileWriter(myGameNotesFile));
			try {
				bw.write(myNotes.getText());
			} finally {
				bw.close();
			}
		} catch (IOException ioe) {
			GUIApplicationPolicy.getLog().log(ioe);
			ioe.printStackTrace();
		}
	}
	
	public void loadGameNotes(String newGameName) {
		
		// Must save before myGameNotesFile is replaced below, or pending edits for the old game
		// would be lost.
		if (myGameNotesModified)
			saveGameNotes(); // save old game notes first
		
		// Update state with data for new notes
		myGameNotesFile = getGameFile(newGameName + ".txt");
		String gameNotes = getGameNotes(myGameNotesFile);
		
		// null means there is no usable notes directory, so the widget is cleared and disabled; a
		// missing file gives "" and an enabled, empty editor.
		if (gameNotes == null)
			emptyNotes();
		else
			setNotes(gameNotes);
	}
	
	public void clearNotes() {
		
		saveGameNotes();
		emptyNotes();
	}
	
	//
	// Utility Methods
	//
	
	private String getGameNotes(File f) {
		
		if (f == null)
			return null;
		
		// A game with no notes yet still gets an editable empty text; the file is first written on
		// the next save after an edit.
		if (!f.exists())
			return "";
		
		final StringBuilder notes = new StringBuilder();
		
		try {
			BufferedReader br = new BufferedReader(new FileReader(f));
			try {
				String line;
				while ((line = br.readLine()) != null) {
					// Every line, the last included, gets the platform separator, so a file
					// without a final newline gains one after a load and save.
					notes.append(line).append(System.getProperty("line.separator"));
				}
			} finally {
				br.close();
			}
		} catch (IOException ioe) {
			GUIApplicationPolicy.getLog().log(ioe);
			ioe.printStackTrace();
		}
		
		return notes.toString();
	}
	
	private File getGameFile(String fileName) {
		
		if (myNotesDirStr.length() == 0)
			return null;
		
		File dir = new File(myNotesDirStr);
		if (!dir.exists() || !dir.isDirectory())
			return null;
		else
			return new File(dir, fileName);
	}

	//
	// Listeners
	//
	public void modifyText(ModifyEvent me) {
		myGameNotesModified = true;
	}
	
	//
	// Display Updates
	//
	private void emptyNotes() {
		myNotes.setText("");
		myNotes.setEnabled(false);
		// Cleared after setText, which notifies ModifyListeners and would otherwise count this
		// programmatic change as an edit.
		myGameNotesModified = false;
	}
	
	private void setNotes(String notes) {
			
		myNotes.setText(notes);
		myNotes.setEnabled(true);
		myGameNotesModified = false;
	}
}
