package com.alrolix.lcommon.swtutil.widgets;

import com.alrolix.lcommon.swtutil.GlobalKeyMonitor;

import java.util.EventObject;

/**
 * A click on a sortable column header. The source is the table; the event holds the sort order
 * before the click, the column clicked and the monitored modifier keys held at the click.
 */
public class TableSortEvent extends EventObject {

    private static final long serialVersionUID = 1L;

    public MultiSortTableColumn[] sortOrder;

    public MultiSortTableColumn clickedColumn;

    public int stateMask;

    public TableSortEvent(MultiSortTable table, MultiSortTableColumn[] sortOrder, MultiSortTableColumn clicked) {
        super(table);
        this.sortOrder = sortOrder;
        this.clickedColumn = clicked;
        this.stateMask = GlobalKeyMonitor.getInstance().getStateMask();
    }
}
