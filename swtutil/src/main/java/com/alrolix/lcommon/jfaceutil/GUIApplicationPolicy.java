package com.alrolix.lcommon.jfaceutil;

import com.alrolix.lcommon.jfaceutil.logging.ILogger;

import java.io.File;

/**
 * Application-wide settings: where the application keeps its files and which log it writes to.
 * The application folder is &lt;base&gt;/&lt;company&gt;/&lt;application&gt;, where the base is
 * %APPDATA% when it is set and user.home otherwise, and the company folder is left out when no
 * company is set.
 */
public class GUIApplicationPolicy {

    private static String theApplicationLogName;
    private static String theApplicationDirName;
    private static String theCompanyDirName;
    private static ILogger theLog;

    public static void setApplicationLogName(String logName) {
        theApplicationLogName = logName;
    }

    public static String getApplicationLogName() {
        return theApplicationLogName;
    }

    public static void setApplicationDirName(String dirName) {
        theApplicationDirName = dirName;
    }

    public static void setCompanyDirName(String dirName) {
        theCompanyDirName = dirName;
    }

    public static void setLog(ILogger log) {
        theLog = log;
    }

    public static ILogger getLog() {
        return theLog;
    }

    /**
     * Returns the folder the application keeps its preferences and log in. It is not created
     * here.
     */
    public static File getApplicationDirectory() {
        String base = System.getenv("APPDATA");
        File dir = new File(base != null ? base : System.getProperty("user.home"));
        if (theCompanyDirName != null) {
            dir = new File(dir, theCompanyDirName);
        }
        return new File(dir, theApplicationDirName);
    }

    private GUIApplicationPolicy() {
    }
}
