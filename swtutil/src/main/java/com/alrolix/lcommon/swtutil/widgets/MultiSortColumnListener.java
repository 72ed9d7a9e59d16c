package com.alrolix.lcommon.swtutil.widgets;

import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;

/**
 * Passes a click on a column header on to the table's sort listeners.
 */
public class MultiSortColumnListener extends SelectionAdapter {

    private MultiSortTable myTable;

    public MultiSortColumnListener(MultiSortTable table) {
        myTable = table;
    }

    @Override
    public void widgetSelected(SelectionEvent e) {
        myTable.fireSortChangedEvent((MultiSortTableColumn) e.widget);
    }
}
