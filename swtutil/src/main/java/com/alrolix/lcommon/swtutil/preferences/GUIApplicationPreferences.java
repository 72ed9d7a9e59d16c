package com.alrolix.lcommon.swtutil.preferences;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Properties;

import org.eclipse.swt.events.ControlAdapter;
import org.eclipse.swt.events.ControlEvent;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.widgets.Shell;

/**
 * The application's preferences, kept as a properties file in the application folder. A
 * subclass supplies the default values, which are used for every key the file does not hold.
 */
public abstract class GUIApplicationPreferences {

    private static final String PREFERENCES_FILE_NAME = "preferences.properties";
    private static final String KEY_WINDOW_WIDTH = "MainWindowWidth";
    private static final String KEY_WINDOW_HEIGHT = "MainWindowHeight";

    private Properties myProperties;

    /**
     * Fills in the default values of the preferences.
     */
    protected abstract void loadDefaultProperties(Properties defaultProperties);

    /**
     * Returns the preferences, reading them from the preferences file on the first call.
     */
    public Properties getProperties() {
        if (myProperties == null) {
            Properties defaults = new Properties();
            loadDefaultProperties(defaults);
            myProperties = new Properties(defaults);
            File file = getPreferencesFile();
            if (file.isFile()) {
                try (InputStream in = new FileInputStream(file)) {
                    myProperties.load(in);
                } catch (IOException e) {
                    GUIApplicationPolicy.getLog().log(e);
                }
            }
        }
        return myProperties;
    }

    /**
     * Writes the preferences to the preferences file, creating the application folder if needed.
     */
    public void save() throws IOException {
        File file = getPreferencesFile();
        file.getParentFile().mkdirs();
        try (OutputStream out = new FileOutputStream(file)) {
            getProperties().store(out, null);
        }
    }

    /**
     * Returns the value of the key, or "" when it is not set.
     */
    public String getStringProperty(String key) {
        return getProperties().getProperty(key, "");
    }

    public String getStringProperty(String key, String defaultValue) {
        return getProperties().getProperty(key, defaultValue);
    }

    /**
     * Sets the key to the value; a null value removes the key.
     */
    public void setStringProperty(String key, String value) {
        if (value == null) {
            getProperties().remove(key);
        } else {
            getProperties().setProperty(key, value);
        }
    }

    public int getIntProperty(String key, int defaultValue) {
        try {
            return Integer.parseInt(getProperties().getProperty(key));
        } catch (NumberFormatException e) {
            return defaultValue;
        }
    }

    public void setIntProperty(String key, int value) {
        setStringProperty(key, Integer.toString(value));
    }

    public boolean getBooleanProperty(String key, boolean defaultValue) {
        String value = getProperties().getProperty(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value);
    }

    public void setBooleanProperty(String key, boolean value) {
        setStringProperty(key, Boolean.toString(value));
    }

    /**
     * Sizes the shell as the preferences say, and records the size whenever the user changes it.
     */
    public void setupShellFromPreferneces(final Shell shell) {
        Point size = shell.getSize();
        shell.setSize(getIntProperty(KEY_WINDOW_WIDTH, size.x), getIntProperty(KEY_WINDOW_HEIGHT, size.y));
        shell.addControlListener(new ControlAdapter() {

            @Override
            public void controlResized(ControlEvent e) {
                Point newSize = shell.getSize();
                setIntProperty(KEY_WINDOW_WIDTH, newSize.x);
                setIntProperty(KEY_WINDOW_HEIGHT, newSize.y);
            }
        });
    }

    private File getPreferencesFile() {
        return new File(GUIApplicationPolicy.getApplicationDirectory(), PREFERENCES_FILE_NAME);
    }
}
