package com.alrolix.lcommon.util.file;

import java.io.File;

/**
 * Helpers for the names of files and for the user's own folders.
 */
public class FileHelper {

    /**
     * Returns the file's name without its extension, e.g. "Game 12.ema" gives "Game 12".
     */
    public static String getFileName(File file) {
        return splitNameAndExtension(file)[0];
    }

    /**
     * Returns the text after the last dot of the file's name, or null when it has none.
     */
    public static String getFileExtension(File file) {
        return splitNameAndExtension(file)[1];
    }

    /**
     * Returns the name without its extension and the extension (null when there is none).
     */
    public static String[] splitNameAndExtension(File file) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        if (dot == -1) {
            return new String[] { name, null };
        }
        return new String[] { name.substring(0, dot), name.substring(dot + 1) };
    }

    /**
     * Returns the user's documents folder: user.home/Documents where it exists, else user.home.
     */
    public static File getUsersDataDirectory() {
        File home = new File(System.getProperty("user.home"));
        File documents = new File(home, "Documents");
        return documents.isDirectory() ? documents : home;
    }

    private FileHelper() {
    }
}
