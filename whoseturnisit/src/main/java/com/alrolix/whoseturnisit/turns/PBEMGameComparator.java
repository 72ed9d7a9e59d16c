/*
 * Orders PBEM games for the table by walking the table's sort columns in priority order and
 * keeping the first non-zero result. The turn-age column is compared numerically from the last
 * turn file's modification time, while every other column compares the text the label provider
 * shows for it. Each column's SWT.DOWN flag reverses only that column's comparison.
 */
package com.alrolix.whoseturnisit.turns;

import com.alrolix.lcommon.swtutil.widgets.MultiSortTableColumn;

import java.util.Comparator;

import org.eclipse.swt.SWT;

/**
 * Handles how turns are sorted
 */

public class PBEMGameComparator implements Comparator<PBEMGame>
{

  /**
   * Sort columns in priority order; each column's data should be its Integer column index, and a
   * column with other data adds nothing to the order.
   */
  private MultiSortTableColumn[] mySortOrder;

  private PBEMGameLabelProvider myContentProvider;

  public PBEMGameComparator ( MultiSortTableColumn[] order, PBEMGameLabelProvider provider )
  {
    mySortOrder = order;
    myContentProvider = provider;
  }


  @Override
  public int compare ( PBEMGame game, PBEMGame game2 )
  {
    int retVal = 0;

    // compare every column and stop after we found a difference

    for ( int i = 0; i < mySortOrder.length && retVal == 0; i++ )
    {
      Object col = mySortOrder[i].getData ( );

      boolean descending = ( ( mySortOrder[i].getSort ( ) ) == SWT.DOWN );

      if ( col instanceof Integer )
      {
        int index = ( ( Integer ) col ).intValue ( );

        // Both ages are measured from one captured time so they share the same instant; a game
        // with no last turn or no turn file gets age 0 and compares as brand new.
        if ( index == PBEMGameLabelProvider.COLUMN_INDEX_AGE )
        {
          // handle turn age manually since it is changing all the time

          long curTime = System.currentTimeMillis ( );
          long firstAge = 0;
          long secondAge = 0;

          if ( ( game.getLastTurn ( ) != null ) && ( game.getLastTurn ( ).getTurnFile ( ) != null ) )
          {
            firstAge = curTime - game.getLastTurn ( ).getTurnFile ( ).lastModified ( );
          }

          if ( ( game2.getLastTurn ( ) != null ) && ( game2.getLastTurn ( ).getTurnFile ( ) != null ) )
          {
            secondAge = curTime - game2.getLastTurn ( ).getTurnFile ( ).lastModified ( );
          }

          if ( descending )
          {
            if ( secondAge - firstAge > 0 )
            {
              retVal = 1;
            }
            else
            {
              if ( secondAge - firstAge < 0 )
              {
                retVal = -1;
              }
              else
              {
                retVal = 0;
              }
            }
          }
          else
          {
            // Ascending example: ages 5000 and 2000 ms give 3000 > 0, so the first, older game
            // sorts after; descending swaps the operands so older games come first.
            if ( firstAge - secondAge > 0 )
            {
              retVal = 1;
            }
            else
            {
              if ( firstAge - secondAge < 0 )
              {
                retVal = -1;
              }
              else
              {
                retVal = 0;
              }
            }
          }
        }
        else
        {
          // Descending swaps which game supplies each string, which reverses compareTo without
          // negating its result.
          String strOne = descending ? myContentProvider.getColumnText ( game2, index ) : myContentProvider
              .getColumnText ( game, index );

          String strTwo = descending ? myContentProvider.getColumnText ( game, index ) : myContentProvider
              .getColumnText ( game2, index );

          // A null text orders after any non-null text in the compared order, so missing values
          // fall last in ascending columns and first in descending ones.
          if ( strOne != null )
          {
            if ( strTwo == null )
            {
              retVal = -1;
            }
            else
            {
              retVal = strOne.compareTo ( strTwo );
            }
          }
          else
          {
            if ( strTwo == null )
            {
              retVal = 0;
            }
            else
            {
              retVal = 1;
            }
          }
        }
      }
    }

    return retVal;
  }
}
