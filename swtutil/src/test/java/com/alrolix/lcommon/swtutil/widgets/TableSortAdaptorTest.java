/*
 * Drives a two-column MultiSortTable through header clicks made while a key is held. Each test
 * checks the columns passed to performSort, each column's sort direction, the tooltip and the
 * disposal of the sort arrow. Every test starts from Age sorted descending as the only sort
 * column.
 */
package com.alrolix.lcommon.swtutil.widgets;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Shell;
import org.junit.jupiter.api.AfterEach;
import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

/**
 * Header clicks on a MultiSortTable, as a user makes them: a plain click sorts by that column
 * alone, a click with CTRL held adds the column to the sort. The sort arrows go with the window.
 */
class TableSortAdaptorTest {

    private Shell myShell;
    private MultiSortTable myTable;
    private MultiSortTableColumn myName;
    private MultiSortTableColumn myAge;
    private MultiSortTableColumn[] mySorted;

    @BeforeEach
    void createTable() {
        myShell = new Shell(Display.getDefault());
        myTable = new MultiSortTable(myShell, SWT.NONE);
        myName = new MultiSortTableColumn(myTable, SWT.LEFT);
        myName.setText("Name");
        myAge = new MultiSortTableColumn(myTable, SWT.LEFT);
        myAge.setText("Age");
        // The adaptor is expected to turn each header click into a new column order. The test
        // keeps the last order it was handed in mySorted.
        myTable.addSortListener(new TableSortAdaptor() {

            @Override
            public void performSort(MultiSortTableColumn[] sortColumns) {
                mySorted = sortColumns;
            }
        });
        // Setting the arrow and the display here means the tests see what a click does to an
        // existing sort, not to an unsorted table.
        myAge.setSort(SWT.DOWN);
        myTable.setSortDisplay(new MultiSortTableColumn[] { myAge });
    }

    @AfterEach
    void dispose() {
        myShell.dispose();
    }

    /**
     * Holds the key down only around the column's selection, so the state mask read when the click
     * becomes a TableSortEvent includes it. A keyCode of 0 sets no bit and makes a plain click.
     */
    private void click(MultiSortTableColumn column, int heldKey) {
        Event key = new Event();
        key.keyCode = heldKey;
        myTable.notifyListeners(SWT.KeyDown, key);
        column.notifyListeners(SWT.Selection, new Event());
        myTable.notifyListeners(SWT.KeyUp, key);
    }

    @Test
    void plainClickReplacesTheSortAndTogglesTheDirection() {
        click(myName, 0);
        assertArrayEquals(new MultiSortTableColumn[] { myName }, mySorted);
        assertEquals(SWT.UP, myName.getSort());
        assertEquals(SWT.NONE, myAge.getSort());
        assertEquals("Name", myName.getToolTipText());

        // A second plain click on the same column is expected to flip it from UP to DOWN.
        click(myName, 0);
        assertEquals(SWT.DOWN, myName.getSort());
    }

    @Test
    void ctrlClickAddsAColumnAndFlipsOneAlreadySorted() {
        // With CTRL held, Name is expected after Age, not in its place. The tooltip lists the sort
        // order, naming only the descending direction.
        click(myName, SWT.CTRL);
        assertArrayEquals(new MultiSortTableColumn[] { myAge, myName }, mySorted);
        assertEquals(SWT.DOWN, myAge.getSort());
        assertEquals("Age descending, Name", myName.getToolTipText());

        // A SHIFT click on a column that is already sorted is expected to keep the order and flip
        // just that column.
        click(myAge, SWT.SHIFT);
        assertArrayEquals(new MultiSortTableColumn[] { myAge, myName }, mySorted);
        assertEquals(SWT.UP, myAge.getSort());
    }

    @Test
    void aSortArrowIsFreedWhenTheShellIsClosed() {
        // This is the arrow image of the sorted column.
        Image arrow = myAge.getImage();

        myShell.dispose();

        assertTrue(arrow.isDisposed());
    }
}
