package com.alrolix.lcommon.swtutil.widgets;

import java.util.Vector;

import org.eclipse.swt.SWT;

/**
 * An abstract adaptor for the sort event listener. An subclass that extends
 * this object must implement the performSort method that does the actual work
 * of sorting the table's data. It is feasible that the sort logic in this
 * method will instead fire a policy event (or simply execute a command) that
 * does the actual work, but this class cannot know whether that is the case
 * since there is really no limit to the manner by which sorting occurs.
 */
public abstract class TableSortAdaptor implements TableSortListener {

    /**
     * Handles when one of the columns is clicked. This operation involves a
     * considerable number of permutations. In order to compute the results, it
     * is simplified by determining the actual columns that are involved in the
     * operation and apply the result to those columns. The steps for this
     * algorithm are:
     * <ol>
     * <li>Copy the previous displayed sort columns.</li>
     * <li>Determine the new sort indicator for the clicked column.</li>
     * <li>If the CTRL or SHIFT key is pressed, toggle the direction of the
     * column and add it at the END of the sort list if it was not sorted
     * before.</li>
     * <li>If neither key is pressed, set the column to the new sort direction
     * and remove all other sorted columns.</li>
     * <li>Repaint the table and perform the sort.</li>
     * </ol>
     * 
     */
    @Override
    public void tableSortChanged(TableSortEvent event) {
        // Copy the previous displayed sort columns
        Vector<MultiSortTableColumn> newSortOrder = new Vector<MultiSortTableColumn>();
        // The event's array is copied so that building the new order leaves the event unchanged.
        for (int index = 0; index < event.sortOrder.length; index++) {
            newSortOrder.add(event.sortOrder[index]);
        }

        // Get a reference to the object handling the table
        MultiSortTable table = (MultiSortTable) event.getSource();

        // Determine if the state of the modifiers tells us to handle this one
        // way or the other
        boolean addSortKeyDown = false;
        // CTRL and SHIFT both mean "add to the existing sort"; ALT plays no part here.
        if ((event.stateMask & SWT.CONTROL) == SWT.CONTROL || (event.stateMask & SWT.SHIFT) == SWT.SHIFT) {
            addSortKeyDown = true;
        }

        // Handle adding to the sort key or setting the new sort
        if (addSortKeyDown) {

            // Get the current sort direction of the column and set the new one
            // based solely on the current sort direction of the column.
            int orgSortDir = event.clickedColumn.getSort();
            int newSortDir;
            // The direction toggles UP to DOWN and DOWN to UP; an unsorted column starts at UP.
            if (orgSortDir == SWT.UP) {
                newSortDir = SWT.DOWN;
            } else if (orgSortDir == SWT.DOWN) {
                newSortDir = SWT.UP;
            } else {
                newSortDir = SWT.UP;
            }

            // Set the new sort direction for the clicked column
            event.clickedColumn.setSort(newSortDir);

            // A column that was not sorted before is appended last, at the lowest priority. An
            // already-sorted column keeps its position and only flips direction.
            if (orgSortDir == SWT.NONE) {
                newSortOrder.add(event.clickedColumn);
            } else if (newSortDir == SWT.NONE) {
                newSortOrder.remove(event.clickedColumn);
            }
        } else {
            // Get the current sort direction of the column and set the new one
            // based solely on the current sort direction of the column.
            int orgSortDir = event.clickedColumn.getSort();
            // On a plain click, UP becomes DOWN and anything else becomes UP. For example,
            // clicking a column sorted DOWN gives UP.
            int newSortDir = SWT.UP;
            if (orgSortDir == SWT.UP) {
                newSortDir = SWT.DOWN;
            }

            // Set the new sort direction for the clicked column
            event.clickedColumn.setSort(newSortDir);

            // Clear the previous sort array so that only the clicked column
            // remains sorted.
            newSortOrder.clear();
            // The other columns lose their arrows in setSortDisplay, because they are absent from
            // the new order.
            newSortOrder.add(event.clickedColumn);
        }

        // Set the display for the sort, then perform the sort. It is important
        // the display setting its value off of the storage of the newly
        // determined sort order.
        table.setSortDisplay(newSortOrder);
        MultiSortTableColumn[] list = new MultiSortTableColumn[newSortOrder.size()];
        performSort(newSortOrder.toArray(list));
    }

    /**
     * Method that must be implemented by the subclass that identifies the
     * actual column(s) involved in requesting the performSort to take place.
     * Any calls to sort must be ordered in the sequence of the passed in sort
     * order. The items in the array then have their sort flags ascertained to
     * perform the sort at the respective priority.
     * 
     */
    public abstract void performSort(MultiSortTableColumn[] sortColumns);
}
