package com.alrolix.lcommon.util.logging;

import java.util.Date;

/**
 * Builds the header written at the start of each session's log.
 */
public class ApplicationLog {

    private static final String NL = System.getProperty("line.separator");

    /**
     * Returns the session header: the version, the date, the Java and OS in use, the extra lines
     * and the program's arguments.
     */
    public static String createDefaultSessionInfo(String version, String[] extra, String[] args) {
        StringBuilder info = new StringBuilder();
        info.append("==== Session start: ").append(new Date()).append(NL);
        info.append("Version: ").append(version).append(NL);
        info.append("Java: ").append(System.getProperty("java.version")).append(" (")
            .append(System.getProperty("java.vendor")).append(")").append(NL);
        info.append("OS: ").append(System.getProperty("os.name")).append(' ')
            .append(System.getProperty("os.version")).append(' ')
            .append(System.getProperty("os.arch")).append(NL);
        if (extra != null) {
            for (String line : extra) {
                info.append(line).append(NL);
            }
        }
        info.append("Arguments:");
        if (args != null) {
            for (String arg : args) {
                info.append(' ').append(arg);
            }
        }
        return info.append(NL).toString();
    }

    private ApplicationLog() {
    }
}
