package com.alrolix.lcommon.swtutil.widgets;

import com.alrolix.lcommon.swtutil.preferences.GUIApplicationPreferences;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.widgets.DirectoryDialog;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * Listener for a Browse button: lets the user choose a folder, shows it in the text field and
 * stores it in the preferences under the given key.
 */
public class BrowseDirectoryListener extends SelectionAdapter {

    private Shell myShell;
    private Text myText;
    private String myMessage;
    private String myTitle;
    private GUIApplicationPreferences myPreferences;
    private String myKey;

    public BrowseDirectoryListener(Shell shell, Text text, String message, String title,
        GUIApplicationPreferences preferences, String key) {
        myShell = shell;
        myText = text;
        myMessage = message;
        myTitle = title;
        myPreferences = preferences;
        myKey = key;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        DirectoryDialog dialog = new DirectoryDialog(myShell);
        dialog.setText(myTitle);
        dialog.setMessage(myMessage);
        dialog.setFilterPath(myText.getText());
        String dir = dialog.open();
        // A cancelled dialog leaves the field and the preference as they were.
        if (dir != null) {
            myText.setText(dir);
            myPreferences.setStringProperty(myKey, dir);
        }
    }
}
