package com.alrolix.lcommon.swtutil;

/**
 * A simple class that describes the relevant system information about the
 * host computer. The values are fetched from the
 * <code>java.lang.System</code> properties list. See the <code>OS</code> and
 * <code>WINSYS</code> enuerations for values specific to the interface
 * libraries that handle the presentation of the GUI.
 */
public class OSInfo {

    /**
     * An enumeration of the OS families that are treated specially by this
     * application.
     */
    public static enum OS {
        WINDOWS_VISTA, WINDOWS_XP, WINDOWS_7, WINDOWS_8, WINDOWS, LINUX, MAC, UNKNOWN
    }

    /**
     * The set of window systems that are used by Eclipse.
     */
    public static enum WINSYS {
        WIN32, GTK, UNKNOWN
    }

    /****************************************************************************
     * Class Constants
     */
    // The system properties keys for the various pieces of information we are
    // looking for
    private static final String KEY_OS_NAME_KEY = "os.name";
    private static final String KEY_OS_VERSION = "os.version";
    private static final String KEY_OS_ARCH = "os.arch";
    private static final String KEY_OSGI_WS = "osgi.ws";

    // The String we return as the default value of this information is not
    // found in the system properties
    private static final String DEFAULT_VALUE = "Unknown";

    /****************************************************************************
     * Static methods
     */

    /**
     * Returns an OS enumeration that represents the OS environment that the
     * application is running on. This method is used in other places to
     * determine specific characteristics about the application.
     */
    public static OS getOS() {
        // getOSName never returns null: a missing property yields "Unknown", which matches none of
        // the checks below, so the result is UNKNOWN.
        String osString = getOSName();
        OS os;

        // Default to the "UNKNOWN" constant
        os = OS.UNKNOWN;

        // Check for some of the common OSs and set the appropriate value. If
        // none matches, the os stays at the default value "UNKNOWN".
        if (osString.contains("Windows")) {
            // Set default for Windows
            if (osString.contains("XP")) {
                // "XP" and "Vista" are tested before the digit checks. Any other Windows name
                // containing a '7' anywhere maps to WINDOWS_7, and one containing an '8' but no
                // '7' maps to WINDOWS_8. For example, "Windows 8.1" gives WINDOWS_8 and "Windows
                // 10" gives WINDOWS.
                os = OS.WINDOWS_XP;
            } else if (osString.contains("Vista")) {
                os = OS.WINDOWS_VISTA;
            } else if (osString.contains("7")) {
                os = OS.WINDOWS_7;
            } else if (osString.contains("8")) {
                os = OS.WINDOWS_8;
            } else {
                // If we can't identify the particular version, just report any
                // Windows using the default "WINDOWS" value.
                os = OS.WINDOWS;
            }
        } else if (osString.contains("Linux")) {
            os = OS.LINUX;
        } else if (osString.contains("Mac")) {
            // All matches are case-sensitive substring tests, so "Mac OS X" matches here but "mac"
            // would not.
            os = OS.MAC;
        }

        return os;
    }

    /**
     * Returns a WINSYS enumeration that represents the window system that the
     * application is running on.
     */
    public static WINSYS getWindowSystem() {
        String wsString = getWindowSystemName();
        WINSYS ws;

        // Default to the "UNKNOWN" constant
        ws = WINSYS.UNKNOWN;

        // Check for one of the window system names and return the appropriate
        // enumeration
        if (wsString.contains("win32")) {
            ws = WINSYS.WIN32;
        } else if (wsString.contains("gtk")) {
            ws = WINSYS.GTK;
        }

        return ws;
    }

    /**
     * Returns the "major revision" of the OS the application is running on. For
     * Windows, this is the first number in the version number, i.e. for Windows
     * XP version 5.1, the major revision number is 5. If for some reason there
     * is a problem obtaining the value, then zero is returned.
     */
    public static int getOSMajorVersion() {
        int majorVer = 0;

        try {
            // getOSNthVersion throws NumberFormatException when the piece is missing or not
            // numeric, for example when the version is "Unknown".
            majorVer = getOSNthVersion(0);
        } catch (NumberFormatException ex) {
            // Nothing to be done about this, the majorVer variable will be
            // defaulted to zero at initialization time
        }

        return majorVer;
    }

    /**
     * Returns the "minor revision" of the OS the application is running on. For
     * Windows, this is the second number in the version number, i.e. for
     * Windows XP version 5.1, the minor revision number is 1. If for some
     * reason there is a problem obtaining the value, then zero is returned.
     */
    public static int getOSMinorVersion() {
        int minorVer = 0;

        try {
            minorVer = getOSNthVersion(1);
        } catch (NumberFormatException ex) {
            // Nothing to be done about this, the minorVer variable will be
            // defaulted to zero at initialization time
        }

        return minorVer;
    }

    /**
     * A helper method that parses the version String and returns the nth number
     * in a set of "." delimited series of numbers. A zero returned the first
     * number in the Version, as in getOSMajorVersion. The number 1 returns the
     * second number in the Version and so on.
     * 
     * @param n
     *            The nth number of the version delimited by "."'s, relative to
     *            zero
     * @exception NumberFormatException
     *                thrown if the requested number is missing or cannot be
     *                parsed
     */
    public static int getOSNthVersion(int n) throws java.lang.NumberFormatException {
        String verString = getOSVersion();
        String nthString = null;

        if (verString.contains(".")) {
            // split takes a regular expression, so the dot is escaped. For example, "6.1.7601"
            // gives three pieces, and trailing empty pieces are dropped.
            String[] split = verString.split("\\.");

            // Only set the String value if the number of values in the split
            // array is compatible with the request number. Otherwise it will
            // default to null.
            if (split != null && split.length >= n + 1) {
                nthString = split[n];
            }
        } else if (n == 0) {
            // If there are no "."'s, then there is only one value, thus we have
            // to set the string to that in this case. If we were looking for
            // other than that (major revision number), we'll leave the value
            // as null
            nthString = verString;
        }

        // Integer.parseInt(null) throws NumberFormatException, so both a missing piece and a
        // non-numeric piece fail the same way.
        return Integer.parseInt(nthString);
    }

    /**
     * Returns the System's version of its name.
     */
    public static String getOSName() {
        // The second argument is returned when the property is absent, so this and the other
        // property getters never return null.
        return System.getProperty(KEY_OS_NAME_KEY, DEFAULT_VALUE);
    }

    /**
     * Returns the System's version of its version as simple String. Usually
     * this version will be several "."'delimited numbers.
     */
    public static String getOSVersion() {
        return System.getProperty(KEY_OS_VERSION, DEFAULT_VALUE);
    }

    /**
     * Returns the System's info string that describes the architecture.
     */
    public static String getArchitecture() {
        return System.getProperty(KEY_OS_ARCH, DEFAULT_VALUE);
    }

    /**
     * Return the name of the Window System reported by OSGI. This is the name
     * that identifies the user interface of the operating system the
     * application is running on.
     */
    public static String getWindowSystemName() {
        // When "osgi.ws" is not set, "Unknown" is returned, and getWindowSystem maps it to
        // UNKNOWN.
        return System.getProperty(KEY_OSGI_WS, DEFAULT_VALUE);
    }

    /**
     * Ensure that the class is never instantiated. This is a collection of
     * static methods and constants that returns information about the host
     * system the application.
     */
    private OSInfo() {
    }

}
