package com.alrolix.whoseturnisit;

import java.text.MessageFormat;
import java.util.MissingResourceException;
import java.util.ResourceBundle;

///////////////////////////////////////////////////////////////////////////////
// Name..............: Messages
////////////////////////////////////////////////////////////////////////////////
// Description.......: Convenience class for getting access to messages from the
//                      bundle 
////////////////////////////////////////////////////////////////////////////////
public class Messages 
{
    private static final String BUNDLE_NAME =   "com.alrolix.whoseturnisit.messages"; //$NON-NLS-1$
    private static final String VERSION_BUNDLE_NAME =   "com.alrolix.whoseturnisit.version"; //$NON-NLS-1$
    /**
     * Both bundles load once, during class initialization. If either bundle is absent, the class
     * fails to initialize.
     */
    private static final ResourceBundle RESOURCE_BUNDLE = ResourceBundle.getBundle(BUNDLE_NAME);
    private static final ResourceBundle VERSION_RESOURCE_BUNDLE = ResourceBundle.getBundle(VERSION_BUNDLE_NAME);

    /**
     * Get a message from the bundle
     * @param key the key to look up
     * @return the message
     */
    public static String getString(String key)
    {
        try 
        {
            // Keys starting with "WhoseTurnIsIt.Version" are read from the version bundle. All
            // other keys are read from the messages bundle.
            if(key.startsWith("WhoseTurnIsIt.Version"))
                return VERSION_RESOURCE_BUNDLE.getString(key);
            else
                return RESOURCE_BUNDLE.getString(key);
        } 
        catch (MissingResourceException e) 
        {
            // A missing key never throws. It comes back wrapped in '!' instead, so "Foo.Bar" shows
            // as "!Foo.Bar!" on screen.
            return '!' + key + '!';
        }
    }

    /**
     * Get a formatted message from the bundle
     * @param key the key to look up
     * @param args the args to format the message with
     * @return the formatted message
     */
    public static String getFormattedString(String key, Object... args) 
    {
        // A missing key is formatted as its "!key!" text. MessageFormat also treats single quotes
        // in the pattern as escapes.
        return MessageFormat.format(getString(key), args);
    }

    /**
     * Private constructor -- no instances
     */
    private Messages() 
    {
        
    }
}
