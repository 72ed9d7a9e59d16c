package com.alrolix.whoseturnisit.preferences;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;
import com.alrolix.lcommon.swtutil.preferences.GUIApplicationPreferences;
import com.alrolix.lcommon.util.Pair;
import com.alrolix.whoseturnisit.Messages;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;
import java.util.Properties;

/**
 * Preference keys and typed accessors for this program, on top of the settings the base class
 * keeps. The string values are the keys actually stored, so renaming a value loses settings that
 * were already saved.
 */
public class WhoseTurnIsItPreferences extends GUIApplicationPreferences
{
    public static final String  PREF_GAME_INSTALLS = "PREF_GAME_INSTALLS"; //$NON-NLS-1$
    public static final String  PREF_SASH_LIST_WEIGHT = "PREF_SASH_LIST_WEIGHT"; //$NON-NLS-1$
    public static final String  PREF_SASH_NOTES_WEIGHT = "PREF_SASH_NOTES_WEIGHT"; //$NON-NLS-1$
    public static final String  PREF_AUTO_REFRESH_PERIOD = "PREF_AUTO_REFRESH_PERIDO";    //$NON-NLS-1$
    public static final String  PREF_AUTO_REFRESH_ENABLED = "PREF_AUTO_REFRESH_ENABLED";  //$NON-NLS-1$
    public static final String  PREF_TURN_THRESHOLD_HOURS = "PREF_TURN_THRESHOLD_HOURS";  //$NON-NLS-1$
    public static final String  PREF_NOTES_STORAGE_DIR = "PREF_NOTES_STORAGE_DIR";        //$NON-NLS-1$
    public static final String  PREF_FILE_SHARE_ROOT_DIR = "PREF_FILE_SHARE_ROOT_DIR";  //$NON-NLS-1$
    /** Your name */
    public static final String  PREF_MY_NAME = "PREF_MY_NAME";  //$NON-NLS-1$
    /** ;-delimited list of strings that are people you play games against */
    public static final String  PREF_OPPONENT_LIST = "PREF_OPPONENT_LIST";          //$NON-NLS-1$
    /** A map of &lt;String, Pair&lt;String, String&gt;&gt; for incoming/outgoing directory paths */
    public static final String  PREF_OPPONENT_SHARE_DIRS = "PREF_OPPONENT_SHARE_DIRS";  //$NON-NLS-1$
    public static final String  PREF_FILE_SHARE_SUB_DIR_PREFIX = "PREF_FILE_SHARE_SUB_DIR_PREFIX"; //$NON-NLS-1$
    public static final String  PREF_MANAGED_GAMES = "PREF_MANAGED_GAMES";  //$NON-NLS-1$
    public static final String  PREF_GAME_ARCHIVE_DIR = "PREF_GAME_ARCHIVE_DIR"; //$NON-NLS-1$
    public static final String  PREF_DETAIL_LOGGING_ON = "PREF_DETAIL_LOGGING_ON"; //$NON-NLS-1$
    public static final String  PREF_DATE_FORMAT = "PREF_DATE_FORMAT";                             //$NON-NLS-1$

    /**
     * Cache of opponent name to (incoming, outgoing) directory paths. It stays null until first
     * use and is filled from PREF_OPPONENT_SHARE_DIRS by getLastSharedDirsMap().
     */
    HashMap<String, Pair<String,String>>    myLastSharedDirsMap = null;

    /**
     * Version written as the first line of the serialized share map. When the format changes,
     * raise this value and add a matching branch in loadLastShareMap() so older text can still be
     * read.
     */
    private static final int    SERIALIZE_TOKEN_CUR_VERSION = 1;
    private static final int    SERIALIZE_TOKEN_VERSION_ONE = 1;

    //========================================
    //  PROTECTED METHODS - OVERRIDES
    //========================================
    /*
     * Set default values for the preferences
     * @see com.alrolix.lcommon.swtutil.preferences.GUIApplicationPreferences#loadDefaultProperties(java.util.Properties)
     */
    private static final String DEFAULT_WINDOW_HEIGHT = "450";
    private static final String DEFAULT_WINDOW_WIDTH = "550";
    @Override
    protected void loadDefaultProperties(Properties in_Defaultprops)
    {
        // Values are stored as strings, in pixels: 550 wide by 450 high unless the user has saved
        // a size.
        in_Defaultprops.setProperty("MainWindowWidth", DEFAULT_WINDOW_WIDTH); //$NON-NLS-1$
        in_Defaultprops.setProperty("MainWindowHeight", DEFAULT_WINDOW_HEIGHT); //$NON-NLS-1$
    }

    /* ******************************************************************************************
     * Name: get and set methods.
     * Purpose: These methods enforce any rules of validity and keep similar
     *            property storage and retrieval together.
     ***********************************************************************************************/

    /**
     * Return the name of your opponent who is associated with <paramref>in_Dir</paramref>
     * @param in_Dir - directory to look up, may be null.
     * @return Name of the opponent associated with this directory, or null if none is found.
     */
    public String getOpponentUsing(File in_Dir) {
        if ( in_Dir == null ) {
            return null;
        }

        String ltResult = null;

        //Enumerate through each of the opponents checking their shared dirs for a usage
        String[] opponents = getOpponentList();
        if ( opponents == null ) {
            return ltResult;
        }
        // Opponents are checked in list order and the first match wins. Map entries for names that
        // are no longer in the list are never considered.
        for (int i = 0; i < opponents.length; i++) {
            String ltOpponentName = opponents[i];            
            Pair<String,String> ltTestPair = getLastSharedDirs(ltOpponentName);

            if ( ltTestPair != null ) {
                File ltIncomingDir = new File(ltTestPair.left);
                File ltOutgoingDir = new File(ltTestPair.right);

                // File.equals compares the paths as written and does not resolve them, so a
                // relative path or a path with a different spelling will not match.
                if ( in_Dir.equals(ltIncomingDir) || in_Dir.equals(ltOutgoingDir) ) {
                    return ltOpponentName;
                }
            }
        }

        return ltResult;
    }

    /**
     * List of all of the opponents I play against.
     * See also {@link #setOpponentsList(String[])}
     * @return the opponents, or null if none are set
     */
    public String[] getOpponentList() {
        String ltOpponentList = getStringProperty(PREF_OPPONENT_LIST);

        if ( ltOpponentList != null && ltOpponentList.length() > 0 ) {
            // An opponent name containing ';' reads back as two separate names.
            return ltOpponentList.split(";"); //$NON-NLS-1$
        } else {
            // An empty stored string also gives null, so saving an empty array reads back as null
            // rather than as an empty array.
            return null;
        }
    }

    /**
     * Set the list of all of the opponents I play against.
     * See also {@link #getOpponentList()}
     * @param in_Opponents
     */
    public void setOpponentsList(String[] in_Opponents) {
        // Joins the names with ';' and no trailing separator, e.g. {"x","y"} becomes "x;y". A null
        // array throws NullPointerException.
        StringBuilder bldr = new StringBuilder();
        for ( int i=0; i<in_Opponents.length; i++ ) {
            bldr.append(in_Opponents[i]);
            if ( i<in_Opponents.length-1 ) {
                bldr.append(';');
            }
        }

        setStringProperty(PREF_OPPONENT_LIST, bldr.toString());
    }

    /**
     * Get last shared dirs for <paramref>opponent</paramref>
     * Stored in the format with the subDirs being left and right.
     * left is incoming, right is outgoing.
     * @param opponent - see {@link #getOpponentList()} for how to get the list of opponents.
     * @return Last shared root dirs for that opponent, or null if none are recorded
     */
    public Pair<String, String> getLastSharedDirs(String opponent) {
        // The first call loads and parses the stored map. The result is null for an unknown or
        // null opponent.
        return getLastSharedDirsMap().get(opponent);
    }

    /**
     * Record the last shared dirs for <paramref>opponent</paramref>
     * Stored in the format with the subDirs being left and right.
     * left is incoming, right is outgoing.
     * @param opponent - non null. See {@link #getOpponentList()}
     * @param incomingDir - non null.
     * @param outgoingDir - non null. 
     * @throws IllegalArgumentException when either opponent, incomingDir or outgoingDir are null or empty.
     */
    public void setLastShareDirs(String opponent, String incomingDir, String outgoingDir) {
        if ( opponent == null || opponent.length() == 0 ) {
            throw new IllegalArgumentException("Must have an opponent");
        }
        if ( incomingDir == null || incomingDir.length() == 0 || outgoingDir == null || outgoingDir.length() == 0 ) {
            throw new IllegalArgumentException("Must have valid incoming and outgoing directories");
        }

        // The map must be loaded before the put, because saveLastShareMap() reads
        // myLastSharedDirsMap directly and the whole stored value is rewritten from memory.
        getLastSharedDirsMap().put(opponent, new Pair<String,String>(incomingDir, outgoingDir));
        saveLastShareMap();
    }

    /**
     * Get the date format preference
     * @return DateFormat
     */
    public DateFormat getDateFormat() {
        String ltPattern = getStringProperty(PREF_DATE_FORMAT, null);
        // The default is the short date and time style for the locale built from user.language and
        // user.country. A new instance is created on every call.
        DateFormat dateFormat = DateFormat.getDateTimeInstance( DateFormat.SHORT, DateFormat.SHORT, 
                new Locale(System.getProperty("user.language"), System.getProperty("user.country", "")));

        if (ltPattern != null && ltPattern.length() > 0 ) {
            try {
                // An invalid pattern makes SimpleDateFormat throw IllegalArgumentException. The
                // error is logged and the locale default is returned instead.
                dateFormat = new SimpleDateFormat(ltPattern);
            } catch ( Exception e ) {
                GUIApplicationPolicy.getLog().log("Unable to create date format pattern");
                GUIApplicationPolicy.getLog().log(e);
            }
        }

        return dateFormat;
    }

    /**
     * Set the pattern for the user specified date format.
     * @param in_Pattern
     */
    public void setDateFormat(String in_Pattern) {
        // The pattern is not checked here. Checking happens at read time in getDateFormat().
        setStringProperty(PREF_DATE_FORMAT, in_Pattern);
    }

    //========================================
    //  PRIVATE METHODS
    //========================================
    private HashMap<String, Pair<String, String>> getLastSharedDirsMap() {
        // Lazy load. Later calls reuse the in-memory map and do not re-read the property.
        if ( myLastSharedDirsMap == null ) {
            myLastSharedDirsMap = loadLastShareMap();
        }

        return myLastSharedDirsMap;
    }

    private void saveLastShareMap() {
        // One value per line, separated by CRLF: version, entry count, then name, incoming and
        // outgoing for each entry. With two entries this gives 1, 2 and then six lines. A name or
        // path that contains a line break would shift every record after it.
        StringBuilder bldr = new StringBuilder();

        bldr.append(SERIALIZE_TOKEN_CUR_VERSION);
        bldr.append("\r\n");
        bldr.append(myLastSharedDirsMap.size());
        bldr.append("\r\n");

        // Entries are written in HashMap iteration order, which has no fixed order.
        for ( Map.Entry<String, Pair<String,String>> item : myLastSharedDirsMap.entrySet() ) {
            bldr.append(item.getKey());
            bldr.append("\r\n");
            bldr.append(item.getValue().left);
            bldr.append("\r\n");
            bldr.append(item.getValue().right);
            bldr.append("\r\n");
        }

        setStringProperty(PREF_OPPONENT_SHARE_DIRS, bldr.toString());
    }

    private HashMap<String, Pair<String, String>> loadLastShareMap() {
        String    ltText          = getStringProperty(PREF_OPPONENT_SHARE_DIRS);
        HashMap<String, Pair<String, String>> ltResult = new HashMap<String, Pair<String, String>>();

        // A missing or empty property gives an empty map, not null.
        if ( ltText == null || ltText.length() <= 0 ) {
            return ltResult;
        }

        StringReader    ltReader        = new StringReader(ltText);
        BufferedReader  ltBufReader     = new BufferedReader(ltReader);
        int             ltVersionNumber;

        try {
            // If the version line cannot be read or parsed, the method returns an empty map.
            ltVersionNumber = Integer.parseInt(ltBufReader.readLine());
        } catch ( Exception e ) {
            GUIApplicationPolicy.getLog().log(e);
            e.printStackTrace();
            return ltResult;
        }

        // Depending on the version number of this serialized data
        if ( ltVersionNumber == SERIALIZE_TOKEN_VERSION_ONE ) {
            parseTokenVersionOne(ltBufReader, ltResult);
        } else {
            // Text with an unknown version is logged and ignored, leaving an empty map.
            GUIApplicationPolicy.getLog().log(Messages.getFormattedString("WhoseTurnIsItPreferences.Error.InvalidOpponentSharedDirList", ltVersionNumber));
        }

        return ltResult;
    }

    /**
     * Parse the contents of <paramref>ltBufReader</paramref>, for the item list and store the items in <paramref>ltResult</paramref>
     * @param ltBufReader - Open and seeked to the location of the number of items listed.
     * @param ltResult - HashMap to store the opponent, PathToIncoming, PathToOutgoing files into.
     */
    private void parseTokenVersionOne(BufferedReader ltBufReader,
            HashMap<String, Pair<String, String>> ltResult) {
        // If the count line is missing or not a number, the count stays 0 and no records are read.
        int ltNumberOfItems       = 0;

        try {
            ltNumberOfItems = Integer.parseInt(ltBufReader.readLine());
        } catch ( Exception e ) {
            GUIApplicationPolicy.getLog().log(e);
            e.printStackTrace();
            GUIApplicationPolicy.getLog().log(Messages.getString("WhoseTurnIsItPreferences.Error.UnableToParseOpponentShareDirs"));
        }

        for ( int i=0; i<ltNumberOfItems; i++ ) {
            // Read the Opponent Name
            try {
                // All three lines are read before any check, so a skipped record never shifts the
                // lines of later records.
                String ltOpponentName = ltBufReader.readLine();                
                String ltIncomingDirName = ltBufReader.readLine();
                String ltOutgoingDirName = ltBufReader.readLine();


                // Parse and verify the incoming directory
                if ( ltIncomingDirName == null || ltIncomingDirName.length() == 0 ) {
                    GUIApplicationPolicy.getLog().log(Messages.getString("WhoseTurnIsItPreferences.Error.Missing.IncomingDirectory"));
                    continue;    // Skip to the next record
                }

                File ltIncomingDir = new File(ltIncomingDirName);
                // Records whose directories no longer exist on disk are dropped. Because saving
                // writes only the in-memory map, the next save removes them from storage for good.
                if ( !ltIncomingDir.exists() || !ltIncomingDir.isDirectory() ) {
                    GUIApplicationPolicy.getLog().log(Messages.getString("WhoseTurnIsItPreferences.Error.InvalidIncomingDirectory"));
                    continue;    // Skip to the next record
                }

                // Parse and verify the outgoing directory
                if ( ltOutgoingDirName == null || ltOutgoingDirName.length() == 0 ) {
                    GUIApplicationPolicy.getLog().log(Messages.getString("WhoseTurnIsItPreferences.Error.MissingOutgoingDirectory"));
                    continue;    // Skip to the next record
                }

                File ltOutgoingDir = new File(ltOutgoingDirName);
                if ( !ltOutgoingDir.exists() || !ltOutgoingDir.isDirectory() ) {
                    GUIApplicationPolicy.getLog().log(Messages.getString("WhoseTurnIsItPreferences.Error.InvalidOutgoingDirectory"));
                    continue;    // Skip to the next record
                }

                // If we got this far then save the Key->Value pair
                ltResult.put(ltOpponentName, new Pair<String,String>(ltIncomingDirName, ltOutgoingDirName));
            } catch ( Exception e ) {
                // Add an error entry to the log and attempt to parse the next item.
                GUIApplicationPolicy.getLog().log(e);
                e.printStackTrace();
            }
        }
    }
}
