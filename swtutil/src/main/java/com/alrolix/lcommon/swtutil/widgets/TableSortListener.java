package com.alrolix.lcommon.swtutil.widgets;

import java.util.EventListener;

/**
 * Receives the clicks on the sortable column headers of a <code>MultiSortTable</code>.
 */
public interface TableSortListener extends EventListener {

    void tableSortChanged(TableSortEvent event);
}
