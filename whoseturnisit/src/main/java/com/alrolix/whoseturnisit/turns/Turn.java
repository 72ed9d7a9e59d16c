package com.alrolix.whoseturnisit.turns;

import java.io.File;
import java.util.Comparator;

/**
 * A single turn file of a game
 */

public class Turn implements Comparable<Turn>
{

  /**
   * Sort by turn number
   */
  public static class TurnNumberComparator implements Comparator<Turn>
  {

    @Override
    public int compare ( Turn left, Turn right )
    {
      // Orders by ascending turn number. Numbers may repeat, and equal numbers compare as 0.
      return left.getTurnNumber ( ) - right.getTurnNumber ( );
    }
  }

  /**
   * Input or output
   */
  private boolean myIsIncomingTurn = true;

  /**
   * The file containing the turn in question
   */
  private File myTurnFile;

  /**
   * The turn number. May not be unique.
   */
  private int myTurnNumber = -1;

  /**
   * Start it up
   */
  public Turn ( File turnFile, int turnNum, boolean isIncoming )
  {
    myTurnFile = turnFile;
    myTurnNumber = turnNum;
    myIsIncomingTurn = isIncoming;
  }

  /**
   * Return the flag indicating if the turn is incoming
   */
  public boolean isIncomingTurn ( )
  {
    return myIsIncomingTurn;
  }

  /**
   * Return the file containing the turn
   */
  public File getTurnFile ( )
  {
    return myTurnFile;
  }


  /**
   * Turn order
   */
  public int getTurnNumber ( )
  {
    return myTurnNumber;
  }


  /**
   * Sort them by the turn file path.
   */
  public int compareTo ( Turn o )
  {
    // This orders by file path, not by turn number; use TurnNumberComparator for number order.
    // File.compareTo is platform dependent, for example in case sensitivity.
    return myTurnFile.compareTo ( o.myTurnFile );
  }
}
