package com.alrolix.whoseturnisit.turns;

import com.alrolix.whoseturnisit.WhoseTurnIsIt;
import com.alrolix.whoseturnisit.images.ImageLoader;
import com.alrolix.whoseturnisit.programs.InstalledProgram;

import java.io.File;

import org.apache.commons.lang3.time.DurationFormatUtils;
import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

/**
 * What to display in the columns (The icons and text).
 */

public class PBEMGameLabelProvider extends LabelProvider implements ITableLabelProvider
{

  /**
   * The game name
   */
  public static int COLUMN_INDEX_GAME_NAME = 0;

  /**
   * The icon column contents (two icons will be present)
   */
  public static int COLUMN_INDEX_GAME_ICON = 0;

  /**
   * The program name
   */
  public static int COLUMN_INDEX_PROGRAM_NAME = 1;

  /**
   * The program identity (the installed program icon)
   */
  public static int COLUMN_INDEX_PROGRAM_ICON = 2;

  /**
   * The age of the game
   */
  public static int COLUMN_INDEX_AGE = 3;

  /**
   * Up to a day old
   */
  private static final String FORMAT_HOUR_MIN = "H:mm";

  /**
   * Up to ten minutes old
   */
  private static final String FORMAT_HOUR_MIN_SEC = "H:mm:ss";

  /**
   * A day old or more
   */
  private static final String FORMAT_DAY_HOUR_MIN = "d'd' H:mm";

  /**
   * Hours a turn may wait before it is considered late
   */
  private int myOnTimeThresholdHours;

  /**
   * Icon you see when you are on time
   */
  private Image myGoodImage;

  /**
   * Used when a turn is between 1 and 2 times the allowed turn interval
   */
  private Image myWarningImage;

  /**
   * Used when a turn is late (>2 times the allowed duration)
   */
  private Image myLateImage;

  /**
   * Used when the game is not managed
   */
  private Image myUnManagedImage;

  private WhoseTurnIsIt myApp;

  /**
   * A negative threshold turns off lateness icons. Every image request then returns the good
   * image.
   */
  public PBEMGameLabelProvider ( WhoseTurnIsIt app, int onTimeThresholdHours )
  {
    myOnTimeThresholdHours = onTimeThresholdHours;

    // Each image loaded here is owned by this provider and released in dispose.
    myGoodImage = ImageLoader.loadImage ( ImageLoader.IMAGE_TURN_GOOD );
    myWarningImage = ImageLoader.loadImage ( ImageLoader.IMAGE_TURN_WARNING );
    myLateImage = ImageLoader.loadImage ( ImageLoader.IMAGE_TURN_LATE );
    myUnManagedImage = ImageLoader.loadImage ( ImageLoader.IMAGE_TURN_UNMANAGED );

    myApp = app;
  }


  @Override
  public void dispose ( )
  {
    // The images are nulled after disposal, so the provider cannot be used again.
    super.dispose ( );

    myGoodImage.dispose ( );
    myGoodImage = null;

    myWarningImage.dispose ( );
    myWarningImage = null;

    myLateImage.dispose ( );
    myLateImage = null;

    myUnManagedImage.dispose ( );
    myUnManagedImage = null;
  }


  @Override
  public String getColumnText ( Object element, int columnIndex )
  {
    if ( !( element instanceof PBEMGame ) )
    {
      throw new IllegalArgumentException ( "List must contain PBEMGame objects." );
    }

    PBEMGame game = ( PBEMGame ) element;

    String retVal = null;

    // The game name and the status icon share index 0. Index 2 (program icon) has no text and
    // returns null.
    if ( columnIndex == PBEMGameLabelProvider.COLUMN_INDEX_PROGRAM_NAME )
    {
      // Just the name

      InstalledProgram program = game.playedWith ( );

      if ( program != null )
      {
        retVal = program.getName ( );
      }
    }
    else if ( columnIndex == PBEMGameLabelProvider.COLUMN_INDEX_GAME_NAME )
    {
      retVal = game.getName ( );
    }
    else if ( columnIndex == PBEMGameLabelProvider.COLUMN_INDEX_AGE )
    {
      // Want to show only down to the minute (or seconds if less than 10 minutes)

      if ( ( game.getLastTurn ( ) != null ) && ( game.getLastTurn ( ).getTurnFile ( ) != null ) )
      {
        long modTime = game.getLastTurn ( ).getTurnFile ( ).lastModified ( );
        long age = System.currentTimeMillis ( ) - modTime;

        String format = PBEMGameLabelProvider.FORMAT_DAY_HOUR_MIN;

        // Under 10 minutes (600000 ms) shows H:mm:ss, under 24 hours (86400000 ms) shows H:mm, and
        // anything older shows days. Example: 90061000 ms (1 d 1 h 1 min 1 s) shows "1d 1:01".
        if ( age < ( 1000 * 60 * 10 ) )
        {
          format = PBEMGameLabelProvider.FORMAT_HOUR_MIN_SEC;
        }
        else if ( age < ( 1000 * 60 * 60 * 24 ) )
        {
          format = PBEMGameLabelProvider.FORMAT_HOUR_MIN;
        }

        retVal = DurationFormatUtils.formatDuration ( age, format, true );
      }
      else
      {
        retVal = "";
      }
    }

    return retVal;
  }


  @Override
  public Image getColumnImage ( Object element, int columnIndex )
  {
    // If we do not know the on-time threshold then we cannot determine if it is
    // on-time or not.

    if ( myOnTimeThresholdHours < 0 )
    {
      // This applies to every column, including the program icon column.
      return myGoodImage;
    }

    if ( !( element instanceof PBEMGame ) )
    {
      throw new IllegalArgumentException ( "List must contain PBEMGame objects." );
    }

    PBEMGame game = ( PBEMGame ) element;

    // The last turn is read before the column is checked, so every game shown must have at least
    // one turn.
    File turnFile = game.getLastTurn ( ).getTurnFile ( );

    Image retVal = null;

    if ( columnIndex == PBEMGameLabelProvider.COLUMN_INDEX_PROGRAM_ICON )
    {
      InstalledProgram installProgram = game.playedWith ( );
      if ( installProgram != null )
      {
        // The result may be null when the icon is unavailable.
        return installProgram.getIcon ( ); // may be null if unavailable
      }
    }
    else if ( columnIndex == COLUMN_INDEX_GAME_ICON )
    {
      // What icon goes in this column?

      if ( myApp.getGameFileManager ( ).isGameManaged ( game ) )
      {
        long modTime = turnFile.lastModified ( );
        long msLate = System.currentTimeMillis ( ) - modTime;
        // Integer division truncates, so 47 h 59 min counts as 47 h. With a threshold of 24, under
        // 24 h is good, 24 to 47 is warning, and 48 or more is late.
        long hrsLate = msLate / ( 1000 * 60 * 60 );

        if ( hrsLate < myOnTimeThresholdHours )
        {
          retVal = myGoodImage;
        }
        else
        {
          if ( hrsLate < ( 2 * myOnTimeThresholdHours ) )
          {
            retVal = myWarningImage;
          }
          else
          {
            retVal = myLateImage;
          }
        }
      }
      else
      {
        retVal = myUnManagedImage;
      }
    }

    return retVal;
  }

}
