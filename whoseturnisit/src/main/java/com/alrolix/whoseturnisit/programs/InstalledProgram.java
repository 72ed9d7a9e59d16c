/*
 * Describes one installed game program: its display name, executable, game files directory and
 * icon. The constructor checks every input and throws IllegalArgumentException on the first
 * failure, so an object exists only if its files and both email subdirectories were present when
 * it was built. The icon is an SWT Image that the object owns, loaded from the given icon file or
 * extracted from the executable, and it stays allocated until dispose is called. isPlayedBy
 * matches a game's recent turn files against the two email subdirectories to tell whether this
 * program plays that game.
 */
package com.alrolix.whoseturnisit.programs;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;
import com.alrolix.lcommon.swtos.OSUtil;
import com.alrolix.lcommon.swtutil.OSInfo;
import com.alrolix.lcommon.util.file.FileHelper;
import com.alrolix.whoseturnisit.turns.PBEMGame;

import java.io.File;

import org.eclipse.swt.SWTException;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.widgets.Display;

public class InstalledProgram
{
    private String      myName;
    private Image       myIcon;
    private File        myExeFile;
    private File        myGameFilesDir;
    private File        myIconFile;

    private static final String OUTGOING_EMAIL_DIR = "Outgoing Email";
    private static final String INCOMING_EMAIL_DIR = "Incoming Email";

    /**
     * Checks run in order: name, executable, game files directory, then the two email
     * subdirectories. myGameFilesDir must be assigned before the subdirectory checks, because
     * getIncomingEmailDir and getOutgoingEmailDir build their paths from it.
     */
    public InstalledProgram(String in_DisplayName, File in_IconFile, File in_ExecutableFile, File in_GameFilesDir) {
        if ( !isValidName(in_DisplayName) ) {
            throw new IllegalArgumentException("InstalledProgram must have a name");
        }
        if ( !isValidExe(in_ExecutableFile) ) {
            throw new IllegalArgumentException("InstalledProgram must point to an .exe file");
        }
        if ( !isValidGameFilesDir(in_GameFilesDir) ) {
            throw new IllegalArgumentException("InstalledProgram must have a pointer to a Game Files directory"); 
        }

        myName = in_DisplayName;
        myExeFile = in_ExecutableFile;

        myGameFilesDir = in_GameFilesDir;
        if ( !isValidGameFilesDir(getIncomingEmailDir()) ) {
            throw new IllegalArgumentException("InstalledProgram cannot find the incoming email sub directory");
        }
        if ( !isValidGameFilesDir(getOutgoingEmailDir()) ) {
            throw new IllegalArgumentException("InstalledProgram cannot find the outgoing email sub directory");
        }

        //If the icon is valid, use that.
        //If the icon is null, try to extract the icon from the exe file
        myIconFile = in_IconFile;
        // A null icon file is allowed and means the icon is extracted from the executable. A
        // non-null icon file must exist as a regular file.
        if ( myIconFile!=null && !isValidIconFile(myIconFile)  ) {
            throw new IllegalArgumentException ("Specified icon file must exist");
        }

        //If icon file is null, try and extract the icon from the exe file
        if ( myIconFile == null ) {
            ImageData ltIconData = null;

            // Any Throwable from extraction is logged and not rethrown. myIcon then stays null, so
            // getIcon can return null.
            try {
                ltIconData = OSUtil.ExtractIcon(myExeFile.getAbsolutePath(), false);
            } catch ( Throwable e ) {
                GUIApplicationPolicy.getLog().log(e);                
            }
            if ( ltIconData != null ) {
                // The image created here is owned by this object and is released only by dispose.
                myIcon = new Image (Display.getCurrent(), ltIconData);
            }
        } else {
            try {
                // A file that is no readable image is logged and leaves myIcon null too.
                myIcon = new Image(Display.getCurrent(), myIconFile.getAbsolutePath());
            } catch ( SWTException e ) {
                GUIApplicationPolicy.getLog().log(e);
            }
        }
    }

    public static boolean isValidIconFile(File in_IconFile) {
        return (in_IconFile !=null && in_IconFile.exists() && in_IconFile.isFile());
    }

    public static boolean isValidGameFilesDir(File in_GameFilesDir) {
        return (in_GameFilesDir != null && in_GameFilesDir.exists() && in_GameFilesDir.isDirectory());
    }

    public static boolean isValidExe(File in_ExecutableFile) {
        boolean ltResult = false;
        if ( OSInfo.getOS() == OSInfo.OS.MAC ) {
            // On Mac the executable must be an existing .app bundle, which is a directory rather
            // than a regular file, with an extension of "app" in any case; for example "Game.app"
            // passes. On other systems any existing path that is not a directory passes, whatever
            // its extension.
            ltResult = (in_ExecutableFile!=null && in_ExecutableFile.exists() && !in_ExecutableFile.isFile() && FileHelper.getFileExtension(in_ExecutableFile).equalsIgnoreCase("app"));                   
        } else {
            ltResult = ((in_ExecutableFile != null && in_ExecutableFile.exists() && !in_ExecutableFile.isDirectory()));
        }
        return ltResult;
    }

    public static boolean isValidName(String in_DisplayName) {
        return (in_DisplayName != null && in_DisplayName.length()>0);
    }

    /**
     * Releases the native resources held by the SWT image. Setting the field to null makes a
     * second call do nothing.
     */
    public void dispose() {
        if ( myIcon != null ) {
            myIcon.dispose();
            myIcon = null;
        }
    }

    public String getName() {
        return myName;
    }

    public Image getIcon() {
        return myIcon;
    }

    public File getSelectedExeFile() {
        return myExeFile;
    }

    public File getStartInDir() {
        if ( OSInfo.getOS() == OSInfo.OS.MAC ) {
            //On Mac the .app bundle itself serves as the start-in directory.
            return getSelectedExeFile();
        } else {
            // Outside Mac the program starts in the directory that contains its executable.
            return getSelectedExeFile().getParentFile();
        }
    }

    public File getGameFilesDir() {
        return myGameFilesDir;
    }

    /**
     * A new File is built on each call. Comparisons elsewhere use File.equals, which compares path
     * names, so a relative and an absolute path to the same folder do not match.
     */
    public File getIncomingEmailDir() {
        return new File(myGameFilesDir, INCOMING_EMAIL_DIR);
    }

    public File getOutgoingEmailDir() {
        return new File(myGameFilesDir, OUTGOING_EMAIL_DIR);
    }

    public File getIconFile() {
        return myIconFile;
    }

    /**
     * Check to see if this program is used to play the specified game
     * @param game - the game to check, may be null.
     * @return true if the game's last or second last turn file is in this program's email directories
     */
    public boolean isPlayedBy(PBEMGame game) {
        // The last turn's folder is checked first, then the second-last turn's folder. A match
        // with either email directory gives true. For example, a last turn file under "<game
        // files>/Incoming Email" matches at once.
        if ( game != null && game.getLastTurn() != null ) {            
            boolean ltIsUsed = false;

            File ltIncomingFile = game.getLastTurn().getTurnFile();
            File ltIncomingDir = (ltIncomingFile!=null ? ltIncomingFile.getParentFile() : null);

            File ltSecondLastFile = (game.getSecondLastTurn()!=null ? game.getSecondLastTurn().getTurnFile() : null);
            File ltOutgoingDir = (ltSecondLastFile != null ? ltSecondLastFile.getParentFile() : null);
            if ( ltIncomingDir!=null && (ltIncomingDir.equals(getIncomingEmailDir()) || ltIncomingDir.equals(getOutgoingEmailDir())) ) {
                ltIsUsed = true;
            } else if ( ltOutgoingDir != null && (ltOutgoingDir.equals(getIncomingEmailDir()) || ltOutgoingDir.equals(getOutgoingEmailDir())) ) {
                ltIsUsed = true;
            }

            return ltIsUsed;
        } else {
            return false;
        }
    }
}
