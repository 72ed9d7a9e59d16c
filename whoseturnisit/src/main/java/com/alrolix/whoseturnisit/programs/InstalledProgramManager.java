package com.alrolix.whoseturnisit.programs;

import com.alrolix.lcommon.jfaceutil.GUIApplicationPolicy;
import com.alrolix.lcommon.swtutil.OSInfo;
import com.alrolix.whoseturnisit.Messages;
import com.alrolix.whoseturnisit.turns.PBEMGame;

import java.io.BufferedReader;
import java.io.File;
import java.io.StringReader;
import java.util.AbstractList;
import java.util.Vector;

/**
 * Maintains information about what PBEM-style games are installed onto the machine. You do not have
 * to install a game to be able to use the program with the GUI, but it does make the link
 * stronger.
 */

public class InstalledProgramManager
{

  /**
   * What data is included in the configuration file/registry. This must be updated if the fields (type or order!) changes.
   */
  private static final int SERIALIZE_TOKEN_CUR_VERSION = 2;

  /**
   * Version one of the token format.
   */
  private static final int SERIALIZE_TOKEN_VERSION_ONE = 1;

  /**
   * The details of the programs
   */
  private Vector<InstalledProgram> myInstalls;

  /**
   * Any warnings we try to de-serialize a token
   */
  private String myParseWarnings;

  /**
   * Turn the token into a InstalledProgramManager
   */
  public InstalledProgramManager ( String token )
  {
    // The list is created inside parseToken, so every other method can assume it is non-null.
    // Parse problems are kept as text rather than thrown, so a bad token still gives a usable,
    // possibly partial, list.
    myParseWarnings = parseToken ( token );
  }

  /**
   * Clean up
   */
  public void dispose ( )
  {
    // Each program is disposed before the list is cleared. The manager stays usable afterwards,
    // holding no programs.
    for ( InstalledProgram cur : myInstalls )
    {
      cur.dispose ( );
    }

    myInstalls.clear ( );
  }


  /**
   * Return the vector of programs
   */
  public AbstractList<InstalledProgram> getInstalledPrograms ( )
  {
    // This returns the live internal list, so changes made through it change this manager and the
    // next token created from it.
    return myInstalls;
  }


  /**
   * Look up the installed program by name
   */
  public InstalledProgram lookupProgramByName ( String name )
  {
    // The first exact, case-sensitive match wins. The result is null when no program has this
    // name.
    InstalledProgram ret = null;

    for ( InstalledProgram cur : myInstalls )
    {
      if ( cur.getName ( ).equals ( name ) )
      {
        ret = cur;

        break;
      }
    }

    return ret;
  }


  /**
   * Look up the installed program by game Note: May return null if the player does not have the program installed.
   */
  public InstalledProgram lookupProgramByGame ( PBEMGame game )
  {
    InstalledProgram ret = null;

    for ( InstalledProgram cur : myInstalls )
    {
      if ( cur.isPlayedBy ( game ) )
      {
        ret = cur;

        break;
      }
    }

    return ret;
  }


  /**
   * Get rid of the installed application
   */
  public void remove ( InstalledProgram install )
  {
    myInstalls.remove ( install );
  }


  /**
   * Add the installed program.
   */
  public void add ( InstalledProgram install )
  {
    myInstalls.add ( install );
  }


  /**
   * Replace the program.
   */
  public void replace ( InstalledProgram oldP, InstalledProgram newP )
  {
    // indexOf matches by equals. When oldP is absent, newP is appended at the end instead.
    int i = myInstalls.indexOf ( oldP );

    if ( i == -1 )
    {
      add ( newP ); // No issue.

      return;
    }

    // Insert first, then remove, so newP takes oldP's position. Example: replacing B with D in
    // [A,B,C] gives [A,D,B,C], then [A,D,C].
    myInstalls.add ( i, newP );
    myInstalls.remove ( i + 1 );
  }


  public String getParserMessages ( )
  {
    return myParseWarnings;
  }


  /**
   * Create the token for future use
   */
  public static String createInstalledProgramsToken ( InstalledProgramManager installedProgramMgr )
  {
    // Version 2 layout: a version line and a count line, then four lines per program (name, icon
    // path or empty, exe path, game files directory), each ending in CRLF. Example:
    // "2\r\n1\r\nName\r\n\r\nexe\r\ndir\r\n". The field order must match parseTokenVersionTwo, and
    // any change to it needs a new version number.
    StringBuilder tokenBuilder = new StringBuilder ( );

    // Version 2

    tokenBuilder.append ( InstalledProgramManager.SERIALIZE_TOKEN_CUR_VERSION );
    tokenBuilder.append ( "\r\n" );

    tokenBuilder.append ( installedProgramMgr.myInstalls.size ( ) );
    tokenBuilder.append ( "\r\n" );

    for ( InstalledProgram cur : installedProgramMgr.myInstalls )
    {
      tokenBuilder.append ( cur.getName ( ) );
      tokenBuilder.append ( "\r\n" );

      if ( cur.getIconFile ( ) != null )
      {
        tokenBuilder.append ( cur.getIconFile ( ).getAbsolutePath ( ) );
      }

      tokenBuilder.append ( "\r\n" );

      // The exe and game files directory must be non-null for every program, or this throws
      // NullPointerException.
      tokenBuilder.append ( cur.getSelectedExeFile ( ).getAbsolutePath ( ) );

      tokenBuilder.append ( "\r\n" );

      tokenBuilder.append ( cur.getGameFilesDir ( ).getAbsolutePath ( ) );

      tokenBuilder.append ( "\r\n" );
    }

    return tokenBuilder.toString ( );
  }


  /**
   * Version one code for deserializing the token.
   */
  private String parseTokenVersionOne ( BufferedReader in )
  {
    // Version 1 layout has three lines per program (name, icon, exe) and no game files directory
    // line.
    StringBuilder messages = new StringBuilder ( );

    // Get the number of installs

    int numInstalls = 0;

    try
    {
      // At end of input readLine gives null, and parseInt then throws; that is handled as an
      // unreadable count.
      numInstalls = Integer.parseInt ( in.readLine ( ) );
    }
    catch ( Exception excep )
    {
      GUIApplicationPolicy.getLog ( ).log ( excep );
      excep.printStackTrace ( );

      messages.append (
          Messages.getString ( "InstalledProgramManager.Error.UnableToGetCount" ) );
      messages.append ( "\r\n" );

      return messages.toString ( ); // Early terminate if you cannot even tell how many.
    }

    // A rejected entry is reported and skipped while the loop carries on, so one bad program does
    // not lose the rest.
    for ( int i = 0; i < numInstalls; i++ )
    {
      try
      {
        String name = in.readLine ( );
        String iconStr = in.readLine ( );
        String exeStr = in.readLine ( );

        File icon = null;

        // An empty icon line means no icon and produces no message.
        if ( ( iconStr != null ) && ( iconStr.length ( ) > 0 ) )
        {
          icon = new File ( iconStr );

          // Drop the icon if a bad file was stored

          if ( ( !icon.exists ( ) ) || ( !icon.isFile ( ) ) )
          {
            messages.append (
                Messages.getString ( "InstalledProgramManager.Error.InvalidIconPath" ) );
            messages.append ( "\r\n" );

            icon = null;
          }
        }

        // Version one required the application (exe file).

        File exe = null;

        if ( ( exeStr != null ) && ( exeStr.length ( ) > 0 ) )
        {
          // The game files directory is derived as "Game Files" beside the exe. Example:
          // "dir/x.exe" gives "dir/Game Files".
          exe = new File ( exeStr );

          // An invalid exe drops the whole entry. Its lines were already read, so the next entry
          // stays aligned.
          if ( ( !exe.exists ( ) ) || ( exe.isDirectory ( ) ) )
          {
            messages.append (
                Messages.getString ( "InstalledProgramManager.Error.InvalidExePath" ) );
            messages.append ( "\r\n" );
          }
          else
          {
            // Version 1 required the GameFiles folder to be in the same directory as the program folder

            File gameFilesDir = new File ( exe.getParentFile ( ), "Game Files" );

            // No validation done on the game files directory

            myInstalls.add ( new InstalledProgram ( name, icon, exe, gameFilesDir ) );
          }
        }
        else
        {
          messages.append (
              Messages.getString ( "InstalledProgramManager.Error.MissingExePath" ) );
          messages.append ( "\r\n" );
        }
      }
      catch ( Exception excep )
      {
        // This should not happen (EOF etc).

        GUIApplicationPolicy.getLog ( ).log ( excep );
        excep.printStackTrace ( );

        messages.append (
            Messages.getString ( "InstalledProgramManager.Error.UnableToProcessProgramInfo" ) );
        messages.append ( "\r\n" );
      }
    }

    return messages.toString ( );
  }


  /**
   * Version two code for deserializing the token, which also stores the game files directory.
   */
  private String parseTokenVersionTwo ( BufferedReader in )
  {
    StringBuilder messages = new StringBuilder ( );

    // Get the number of installs

    int numInstalls = 0;

    try
    {
      numInstalls = Integer.parseInt ( in.readLine ( ) );
    }
    catch ( Exception excep )
    {
      GUIApplicationPolicy.getLog ( ).log ( excep );
      excep.printStackTrace ( );

      messages.append (
          Messages.getString ( "InstalledProgramManager.Error.UnableToGetCount" ) );
      messages.append ( "\r\n" );

      return messages.toString ( ); // Early terminate if you cannot even tell how many.
    }

    for ( int i = 0; i < numInstalls; i++ )
    {
      try
      {
        String name = in.readLine ( );
        String iconStr = in.readLine ( );
        String exeStr = in.readLine ( );
        // All four lines are read before any check, so a rejected entry never shifts the lines of
        // later entries.
        String gDirStr = in.readLine ( );

        File icon = null;

        if ( ( iconStr != null ) && ( iconStr.length ( ) > 0 ) )
        {
          icon = new File ( iconStr );

          // Drop the icon if a bad file was stored

          if ( !InstalledProgram.isValidIconFile ( icon ) )
          {
            messages.append (
                Messages.getString ( "InstalledProgramManager.Error.InvalidIconPath" ) );
            messages.append ( "\r\n" );

            icon = null;
          }
        }

        // The application (exe file) is required.

        File exe = null;

        if ( ( exeStr != null ) && ( exeStr.length ( ) > 0 ) )
        {
          exe = new File ( exeStr );

          if ( !InstalledProgram.isValidExe ( exe ) )
          {
            // Use the correct term for Mac

            if ( OSInfo.getOS ( ) == OSInfo.OS.MAC )
            {
              messages.append ( Messages
                  .getString ( "InstalledProgramManager.Error.InvalidAppPath" ) );
            }
            else
            {
              messages.append (
                  Messages.getString ( "InstalledProgramManager.Error.InvalidExePath" ) );
            }

            messages.append ( "\r\n" );
          }
          else
          {
            // A program is added only when both the exe and the game files directory are valid. A
            // bad icon is dropped without rejecting the entry.
            if ( ( gDirStr != null ) && ( gDirStr.length ( ) > 0 ) )
            {
              File gameFilesDir = new File ( gDirStr );

              if ( !InstalledProgram.isValidGameFilesDir ( gameFilesDir ) )
              {
                messages.append (
                    Messages.getString ( "InstalledProgramManager.Error.InvalidGamePath" ) );
                messages.append ( "\r\n" );
              }
              else
              {
                myInstalls.add ( new InstalledProgram ( name, icon, exe, gameFilesDir ) );
              }
            }
            else
            {
              messages.append (
                  Messages.getString ( "InstalledProgramManager.Error.MissingGamePath" ) );
              messages.append ( "\r\n" );
            }
          }
        }
        else
        {
          // Use the correct term for Mac

          if ( OSInfo.getOS ( ) == OSInfo.OS.MAC )
          {
            messages.append (
                Messages.getString ( "InstalledProgramManager.Error.MissingAppPath" ) );
          }
          else
          {
            messages.append (
                Messages.getString ( "InstalledProgramManager.Error.MissingExePath" ) );
          }

          messages.append ( "\r\n" );
        }
      }
      catch ( Exception excep )
      {
        // This should not happen (EOF etc).

        GUIApplicationPolicy.getLog ( ).log ( excep );
        excep.printStackTrace ( );

        messages.append (
            Messages.getString ( "InstalledProgramManager.Error.UnableToProcessProgramInfo" ) );
        messages.append ( "\r\n" );
      }
    }

    return messages.toString ( );
  }


  /**
   * Turn the token into the InstalledProgram objects
   */
  private String parseToken ( String token )
  {
    StringBuilder messages = new StringBuilder ( );

    myInstalls = new Vector<InstalledProgram> ( );

    // A null or empty token gives an empty list and no messages.
    if ( ( token != null ) && ( token.length ( ) > 0 ) )
    {
      BufferedReader in = new BufferedReader ( new StringReader ( token ) );

      // What is the version?

      int version = 1;

      try
      {
        version = Integer.parseInt ( in.readLine ( ) );
      }
      catch ( Exception excep )
      {
        // This should not happen - but try to recover anyway

        GUIApplicationPolicy.getLog ( ).log ( excep );
        excep.printStackTrace ( );

        messages.append (
            Messages.getString ( "InstalledProgramManager.Error.UnableToProcessAnyInstalledPrograms" ) );
        messages.append ( "\r\n" );

        return messages.toString ( );
      }

      // Any other version loads nothing. It is logged with its number, and one message is
      // returned.
      if ( version == InstalledProgramManager.SERIALIZE_TOKEN_VERSION_ONE )
      {
        messages.append ( parseTokenVersionOne ( in ) );
      }
      else if ( version == InstalledProgramManager.SERIALIZE_TOKEN_CUR_VERSION )
      {
        messages.append ( parseTokenVersionTwo ( in ) );
      }
      else
      {
        GUIApplicationPolicy.getLog ( ).log (
            Messages.getFormattedString (
                "InstalledProgramManager.Error.UnrecongizedProgramListVersion", version ) );

        messages.append (
            Messages.getString ( "InstalledProgramManager.Error.UnableToProcessProgramsList" ) );
        messages.append ( "\r\n" );
      }
    }

    // Return the messages to allow the user to see what was wrong with the old data

    return messages.toString ( );
  }
}
