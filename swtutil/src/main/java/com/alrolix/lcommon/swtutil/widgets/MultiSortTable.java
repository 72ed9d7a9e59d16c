package com.alrolix.lcommon.swtutil.widgets;

import com.alrolix.lcommon.swtutil.GlobalKeyMonitor;

import java.util.AbstractCollection;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.Vector;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * This class is an implementation of a SWT table that supports the common
 * sorting operations a rich client application would expect. It is implemented
 * simply by adding a set of listeners that determine the user's intention in
 * ordering the data in the columns selected by the user.
 */
public class MultiSortTable extends Table {

    // The default text describing a descending sort
    private static final String DEFAULT_DESCENDING_FLAG = "descending";

    /**
     * Constructor for a MultiSortTable widget that does the things expected of
     * a good client application. This widget implements the typical sorting
     * features available in rich client apps, e.g. clicking on the head of a
     * selected column sorts by ascending order, an additional click in the
     * column sorts by descending order, and an additional sort on a second
     * column is made by holding down the CTRL key.
     */
    public MultiSortTable(Composite parent, int style) {
        super(parent, style);

        // Establish the keyboard modifiers that need monitoring for sorting
        // purposes
        GlobalKeyMonitor keyMonitor = GlobalKeyMonitor.getInstance();
        // Every new table registers the same three modifiers with the one shared monitor instance.
        keyMonitor.addKeyMonitor(SWT.ALT);
        keyMonitor.addKeyMonitor(SWT.CONTROL);
        keyMonitor.addKeyMonitor(SWT.SHIFT);
    }

    /**
     * Returns a list of columns that are currently participating in sorting,
     * ordered by the priority they represent. The array may be empty, but it
     * will never be null.
     */
    public MultiSortTableColumn[] getSortColumns() {
        // checkWidget throws SWTException if the table is disposed or is called off the UI thread.
        checkWidget();

        // The array is sized to the list, so toArray fills and returns it. An empty sort list
        // yields a zero-length array, never null.
        MultiSortTableColumn[] list = new MultiSortTableColumn[mySortList.size()];
        return mySortList.toArray(list);
    }

    /**
     * Sets the sorting criteria for the table to the columns specified in the
     * passed in array. All previous sort indicators are cleared on the columns
     * not contained in the newly specified set. It is important to note that
     * calling this method does not cause the table data to actually be sorted,
     * it simply adjusts the various indicators.
     * 
     * @param sortColumns
     *            An array of Table columns sorted in the appropriate order. An
     *            empty array wipes out all the sort criteria currently in
     *            place.
     */
    public void setSortDisplay(MultiSortTableColumn[] sortColumns) {
        if (sortColumns == null) {
            // SWT.error throws, so a null argument never reaches checkWidget or clearOldSort.
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        }
        checkWidget();

        // clear the old sort array except of the columns in the newly passed
        // sort array
        clearOldSort(Arrays.asList(sortColumns));

        // now add the new columns to the sort array. There is no need to
        // worry about duplicates. There will be none since the active sort
        // order array previously only had the same column objects specified
        // above. They were removed during the call to clearOldSort. Since the
        // method is specified to set the new sort to the collection of columns
        // passed in, this new list now only needs to be added to the current
        // sort list.
        for (int index = 0; index < sortColumns.length; index++) {
            // Array order becomes priority order. A column repeated in the array is added once per
            // occurrence.
            mySortList.add(sortColumns[index]);
        }

        // Now that the various sort columns have been identified, we need to
        // update the column headers if necessary with a tooltip stating the
        // sort order.
        updateColumnTooltips();
    }

    /**
     * Sets the sorting criteria for the table to the columns specified in the
     * passed in array. All previous sort indicators are cleared on the columns
     * not contained in the newly specified set. It is important to note that
     * calling this method does not cause the table data to actually be sorted,
     * it simply adjusts the various indicators.
     * 
     * @param sortColumns
     *            An array of Table columns sorted in the appropriate order. An
     *            empty array wipes out all the sort criteria currently in
     *            place.
     */
    public void setSortDisplay(AbstractCollection<MultiSortTableColumn> sortColumns) {
        if (sortColumns == null) {
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        }
        checkWidget();

        // clear the old sort array except of the columns in the newly passed
        // sort array
        clearOldSort(sortColumns);

        // now add the new columns to the sort array. There is no need to
        // worry about duplicates. There will be none since the active sort
        // order array previously only had the same column objects specified
        // above. They were removed during the call to clearOldSort. Since the
        // method is specified to set the new sort to the collection of columns
        // passed in, this new list now only needs to be added to the current
        // sort list.
        mySortList.addAll(sortColumns);

        // Now that the various sort columns have been identified, we need to
        // update the column headers if necessary with a tooltip stating the
        // sort order.
        updateColumnTooltips();
    }

    /**
     * Adds the listener to receive events. It is important to realize that all
     * of the SWT interaction in sorting is setup to handle the display work.
     * Any added listeners are responsible for handling the actual sorting of
     * the data. For a full description of the status of the sort operation,
     * refer to the <code>TableSortEvent</code> class definition.
     * 
     * @param listener
     *            The object that will be notified when sorting is invoked. The
     *            object should perform the appropriate sorting of the data
     *            that should be displayed in the table.
     */
    public void addSortListener(TableSortListener listener) {
        if (listener == null) {
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        }
        checkWidget();

        // The listener list is created lazily, so null means no listener was ever added.
        if (mySortListeners == null) {
            mySortListeners = new Vector<TableSortListener>();
        }

        // A listener already registered is not added again, so it is notified once per header
        // click.
        if (!mySortListeners.contains(listener)) {
            mySortListeners.add(listener);
        }
    }

    /**
     * Removes the listener from receiving events.
     * 
     * @param listener
     *            The object in the list of sort event receivers. See the
     *            <code>addSortListener</code> method for details.
     */
    public void removeSortListener(TableSortListener listener) {
        if (listener == null) {
            SWT.error(SWT.ERROR_INVALID_ARGUMENT);
        }
        checkWidget();

        if (mySortListeners != null) {
            // Because addSortListener blocks duplicates, removing one occurrence removes the
            // listener entirely.
            if (mySortListeners.contains(listener)) {
                mySortListeners.remove(listener);
            }
        }
    }

    /***************************************************************************
     * Attribute Accessors/Mutators
     */
    /**
     * Sets the String that describes a descending sort in the column's tooltip.
     * The default value is "descending".
     * 
     * @param descending
     *            The String representing the text that describes a descending
     *            sort order.
     */
    public void setDescendingText(String descending) {
        // The new text shows only after the next updateColumnTooltips call; current tooltips keep
        // the old wording. A null value is appended as "null".
        myDescendingText = descending;
    }

    /**
     * Returns the String used to describe a descending sort in the column's
     * tooltip. The default value is "descending".
     * 
     * @return The String representing the text that describes a descending sort
     *         order.
     */
    public String getDescendingText() {
        return myDescendingText;
    }

    /***************************************************************************
     * Private Methods
     */
    /**
     * Helper method that clears any sort settings asserted by previous sorts,
     * except on the columns contained in the new sort, and empties the current
     * sort list.
     */
    private void clearOldSort(Collection<MultiSortTableColumn> newSortColumns) {
        // A null collection resets every previously sorted column. The list is always emptied, so
        // callers must refill it afterwards.
        checkWidget();

        Iterator<MultiSortTableColumn> it = mySortList.iterator();
        while (it.hasNext()) {
            MultiSortTableColumn curColumn = it.next();
            if (newSortColumns != null && newSortColumns.contains(curColumn)) {
                continue;
            }
            // setSort(SWT.NONE) also removes the column's arrow image.
            curColumn.setSort(SWT.NONE);
            curColumn.setToolTipText(null);
        }
        mySortList.clear();
    }

    /**
     * Helper method that updates each sorted column to apply a tooltip that
     * indicates the order that the columns are sorted.
     */
    private void updateColumnTooltips() {
        // For example, with "Name" sorted up and "Date" sorted down, the result is "Name, Date
        // descending".
        StringBuffer toolTipBuffer = new StringBuffer();

        // Cycle through each column and add it to the tooltip
        Iterator<MultiSortTableColumn> it = mySortList.iterator();
        while (it.hasNext()) {
            MultiSortTableColumn curColumn = it.next();
            toolTipBuffer.append(curColumn.getText());

            // If this sort is indicated as a descending sort, add the
            // descending String
            if (curColumn.getSort() == SWT.DOWN) {
                toolTipBuffer.append(' ');
                toolTipBuffer.append(getDescendingText());
            }
            // The separator is only placed between entries, so there is no trailing ", ".
            if (it.hasNext()) {
                toolTipBuffer.append(", ");
            }
        }
        String toolTip = toolTipBuffer.toString();

        // Now that the tooltip string has been determined, we need to cycle
        // through the table columns and update all columns that supply sorting.
        // If the column doesn't supply sorting it is ignored. If the column has
        // none of the SWT sorting styles set, then it is ignored as well.
        TableColumn[] columns = getColumns();
        // Every sorted column gets the same full tooltip. Unsorted columns were already cleared in
        // clearOldSort.
        for (int index = 0; index < columns.length; index++) {
            if (columns[index] instanceof MultiSortTableColumn) {
                if (((MultiSortTableColumn) columns[index]).getSort() != SWT.NONE) {
                    columns[index].setToolTipText(toolTip);
                }
            }
        }
    }

    /***************************************************************************
     * Attribute Declarations
     */

    // The String that represents a descending sort. It is displayed in the
    // toolTip description of the columns sorting scheme.
    private String myDescendingText = DEFAULT_DESCENDING_FLAG;

    // The list of registered listeners
    private Vector<TableSortListener> mySortListeners;

    // The columns currently involved in the sorting, ordered by priority.
    private Vector<MultiSortTableColumn> mySortList = new Vector<MultiSortTableColumn>();

    /***************************************************************************
     * Overridden Methods
     */
    /**
     * Helper method overridden from parent that allows this class to be
     * extended. The thought is that you do not "sort" the data displayed in
     * the table, you simply define the appropriate comparators for the sort
     * listener and notify them. That way, the GUI is not responsible for the
     * actual data ordering.
     */
    @Override
    protected void checkSubclass() {
        // Do nothing. This is simply an override to allow other classes to
        // extend this table.
    }

    /**
     * Override disallowed method in base class <code>Table</code>. Use
     * <code>getSortColumns()</code> instead.
     */
    @Override
    public TableColumn getSortColumn() {
        // Sort state is kept only in mySortList and each column's own direction. The base class's
        // single sort column and direction are never used.
        throw new UnsupportedOperationException("MultiSortTable does not support this operation.");
    }

    /**
     * Override disallowed method in base class <code>Table</code>. Use
     * <code>getSortColumns()</code> instead.
     */
    @Override
    public int getSortDirection() {
        throw new UnsupportedOperationException("MultiSortTable does not support this operation.");
    }

    /**
     * Override disallowed method in base class <code>Table</code>. Use
     * <code>setSortDisplay</code> instead.
     */
    @Override
    public void setSortColumn(TableColumn column) {
        throw new UnsupportedOperationException("MultiSortTable does not support this operation.");
    }

    /**
     * Override disallowed method in base class <code>Table</code>. Use
     * <code>setSortDisplay</code> instead.
     */
    @Override
    public void setSortDirection(int direction) {
        throw new UnsupportedOperationException("MultiSortTable does not support this operation.");
    }

    /***************************************************************************
     * Package Methods
     */

    /**
     * Method that invokes the listeners to initiate the sort operation. The
     * <code>MultiSortTableColumns</code> invoke this method when one of the
     * column headers is picked by the user. It does not update the sort
     * information for the columns. It is up to any outside entity that
     * contributes a <code>TableSortListener</code> to determine the actual
     * sort order.
     * 
     * @param clickedColumn
     *            The column whose header was picked. If the list of registered
     *            listeners is null or of length zero, this method simply
     *            returns.
     */
    void fireSortChangedEvent(MultiSortTableColumn clickedColumn) {
        // No event is built when nobody is listening.
        if (mySortListeners == null || mySortListeners.size() == 0) {
            return;
        }

        // The event carries the sort order as it was before the click. Listeners work out the new
        // order; TableSortAdaptor does this.
        TableSortEvent event = new TableSortEvent(this, getSortColumns(), clickedColumn);

        Iterator<TableSortListener> it = mySortListeners.iterator();
        // A listener must not add or remove sort listeners while it is being notified, because the
        // Vector iterator is fail-fast and would throw ConcurrentModificationException.
        while (it.hasNext()) {
            TableSortListener curListener = it.next();
            curListener.tableSortChanged(event);
        }
    }
}
