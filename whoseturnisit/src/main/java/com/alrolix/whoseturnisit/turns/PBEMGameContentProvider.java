/*
 * Feeds a JFace table viewer a list of PBEM games, sorting that list by the table's current sort
 * columns each time the viewer asks for elements. inputChanged and getElements reject viewers or
 * inputs of other types. The sort uses the viewer's label provider, so text columns order by what
 * the table displays.
 */
package com.alrolix.whoseturnisit.turns;

import com.alrolix.lcommon.swtutil.widgets.MultiSortTable;
import com.alrolix.lcommon.swtutil.widgets.MultiSortTableColumn;

import java.util.AbstractList;
import java.util.Collections;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Handles how the table of PBEM games works in the GUI.
 */

public class PBEMGameContentProvider implements IStructuredContentProvider
{

  private TableViewer myViewer;

  public PBEMGameContentProvider ( TableViewer viewer )
  {
    myViewer = viewer;
  }


  /**
   * Sorts the given list in place; Collections.sort is stable, so games equal on every sort column
   * keep their current relative order.
   */
  public static void sortGames ( AbstractList<PBEMGame> elements, PBEMGameLabelProvider labelProv, final MultiSortTableColumn[] sortOrder )
  {
    Collections.sort ( elements, new PBEMGameComparator(sortOrder, labelProv) );
  }

  /**
   * Nothing to clean up
   */
  @Override
  public void dispose ( )
  {
  }


  /**
   * Only checks that the viewer and the new input are of the supported types
   */
  @Override
  public void inputChanged ( Viewer viewer, Object oldInput, Object newInput )
  {
    if (!(viewer instanceof TableViewer))
    {
      throw new IllegalArgumentException("PBEMGameContentProvider only valid for TableViewer controls");
    }

    // A null new input passes without further checks.
    if (newInput != null)
    {
      if (!(newInput instanceof AbstractList))
      {
        throw new IllegalArgumentException("PBEMGameContentProvider only valid for AbstractList<PBEMGame> objects");
      }
    }
  }


  @Override
  public Object[] getElements ( Object inputElement )
  {
    if ( inputElement != null )
    {
      if ( !( inputElement instanceof AbstractList ) )
      {
        throw new IllegalArgumentException ( "The argument 'inputElement' must be an abstract list of games." );
      }
    }

    if ( ( ( AbstractList<?> ) inputElement ).size ( ) > 0 )
    {
      // Only the first element is type-checked; the cast below assumes the rest are games too.
      if ( !( ( ( AbstractList<?> ) inputElement ).get ( 0 ) instanceof PBEMGame ) )
      {
        throw new IllegalArgumentException ( "The argument 'inputElement' must contain 'PBEMGame' objects." );
      }
    }

    // Before returning all the objects, sort them

    AbstractList<PBEMGame> games = ( AbstractList<PBEMGame> ) inputElement;

    // Sort using the table's sort columns

    if ( ( myViewer.getTable ( ) ) instanceof MultiSortTable )
    {
      // The viewer's label provider must be a PBEMGameLabelProvider here; a table that is not a
      // MultiSortTable leaves the list in its given order.
      PBEMGameContentProvider.sortGames ( games, ( PBEMGameLabelProvider ) myViewer.getLabelProvider ( ),
          ( ( MultiSortTable ) myViewer.getTable ( ) ).getSortColumns ( ) );
    }

    // The caller's list itself has been reordered, not only the returned array.
    return games.toArray ( new PBEMGame[games.size ( )] );
  }
}
