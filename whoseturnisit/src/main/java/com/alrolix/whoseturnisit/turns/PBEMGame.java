package com.alrolix.whoseturnisit.turns;

import com.alrolix.whoseturnisit.programs.InstalledProgram;

import java.io.File;
import java.util.AbstractList;

/**
 * Represents the current PBEM game
 */

public class PBEMGame
{

  /**
   * The game name
   */
  private String myName;

  /**
   * The list of turns
   */
  private AbstractList<Turn> myTurns;

  /**
   * Is it your turn?
   */
  private boolean myIsYourTurn;

  /**
   * The shared directory the game came from (used when no program handles this game)
   */
  private File myIncomingSharedDir;

  /**
   * The program that handles this game (may be null if non-managed)
   */
  private InstalledProgram myInstalledProgram;

  /**
   * Initialize for the shared version (no install)
   *
   * @param sharedDir
   * The shared directory
   * @param name
   * The name
   * @param turns
   * The turns
   * @param yourTurn
   * <code>true</code> if it is your turn
   */
  public PBEMGame ( final File sharedDir, final String name, final AbstractList<Turn> turns,
      final boolean yourTurn )
  {
    // Games built this way have no installed program. toString reads the shared directory exactly
    // when the program is null.
    this ( name, turns, yourTurn );

    myIncomingSharedDir = sharedDir;
  }


  /**
   * Init
   */
  public PBEMGame ( InstalledProgram program, String name, AbstractList<Turn> turns,
      boolean yourTurn )
  {
    // This leaves the shared directory null, so program must be non-null here for toString to
    // work.
    this ( name, turns, yourTurn );

    myInstalledProgram = program;
  }


  /**
   * Sets up the basic info
   */
  private PBEMGame ( String name, AbstractList<Turn> turns, boolean yourTurn )
  {
    myName = name;
    // The list is stored as given and exposed by getTurns, so outside changes show up here.
    myTurns = turns;

    myIsYourTurn = yourTurn;
  }

  /**
   * The name
   */
  public String getName ( )
  {
    return myName;
  }


  /**
   * Is it your turn
   */
  public boolean isYourTurn ( )
  {
    return myIsYourTurn;
  }


  /**
   * The turns
   */
  public AbstractList<Turn> getTurns ( )
  {
    return myTurns;
  }


  /**
   * The latest file (this is needed by the 'turn age' check)
   */
  public Turn getLastTurn ( )
  {
    // The list is assumed to be in turn order, so its last element is the latest turn. An empty
    // list gives null.
    if ( myTurns.isEmpty ( ) )
    {
      return null;
    }

    return myTurns.get ( myTurns.size ( ) - 1 );
  }


  /**
   * Return the second last turn
   */
  public Turn getSecondLastTurn ( )
  {
    // Fewer than two turns gives null.
    if ( myTurns.size ( ) < 2 )
    {
      return null;
    }

    return myTurns.get ( myTurns.size ( ) - 2 );
  }


  /**
   * Find out the program that is used
   */
  public InstalledProgram playedWith ( )
  {
    return myInstalledProgram; // may be null
  }


  public String toString ( )
  {
    StringBuffer buffer = new StringBuffer ( );

    buffer.append ( myName );
    buffer.append ( ": " );

    buffer.append ( myTurns.size ( ) );
    buffer.append ( " turn files, " );

    // toString needs at least one turn, since getLastTurn is null on an empty list.
    if ( myIsYourTurn )
    {
      buffer.append ( "play the turn '" );
      buffer.append ( getLastTurn ( ).getTurnFile ( ).getName ( ) );
      buffer.append ( "'." );
    }
    else
    {
      buffer.append ( "you sent the last turn '" );
      buffer.append ( getLastTurn ( ).getTurnFile ( ).getName ( ) );
      buffer.append ( "'." );
    }

    if ( myInstalledProgram == null )
    {
      buffer.append ( " New game from the shared directory: '" );
      buffer.append ( myIncomingSharedDir.getAbsolutePath ( ) );

      buffer.append ( "'" );
    }
    else
    {
      buffer.append ( " Played using the installed program: '" );
      buffer.append ( myInstalledProgram.getName ( ) );
      buffer.append ( "'" );
    }

    return buffer.toString ( );
  }
}
