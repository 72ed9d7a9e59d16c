package com.alrolix.lcommon.jfaceutil.logging;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.PrintWriter;
import java.util.Date;

/**
 * The application's log file. It is kept in the application folder under the name given to
 * <code>GUIApplicationPolicy.setApplicationLogName</code>, and each session appends its header
 * and then every logged line to it.
 */
public class GUIApplicationLog implements ILogger {

    private File myLogFile;

    public GUIApplicationLog(String sessionHeader) {
        File dir = GUIApplicationPolicy.getApplicationDirectory();
        dir.mkdirs();
        myLogFile = new File(dir, GUIApplicationPolicy.getApplicationLogName());
        write(sessionHeader, null);
    }

    public String getLogFileName() {
        return myLogFile.getAbsolutePath();
    }

    public void log(String message) {
        write(new Date() + " " + message, null);
    }

    public void log(Throwable throwable) {
        write(new Date() + " " + throwable, throwable);
    }

    /**
     * Appends the text, and the stack trace when one is given, to the log file.
     */
    private synchronized void write(String text, Throwable throwable) {
        try (PrintWriter out = new PrintWriter(new FileWriter(myLogFile, true))) {
            out.println(text);
            if (throwable != null) {
                throwable.printStackTrace(out);
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
