package com.alrolix.lcommon.swtutil.widgets;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Color;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.PaletteData;
import org.eclipse.swt.graphics.RGB;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;

/**
 * This class is an implementation of a SWT Table column with additional
 * attributes allowing the column to reflect the sort status of the table.
 * 
 */
public class MultiSortTableColumn extends TableColumn {

    /**
     * Constructor for a single column of a <code>Table</code>. In order to
     * work, the parent must be a <code>MultiSortTable</code> object. Other SWT
     * parents are not supported.
     */
    public MultiSortTableColumn(Table parent, int style) {
        // The parent must be a MultiSortTable. initialize throws IllegalArgumentException
        // otherwise, after the base column has already been created.
        super(parent, style);
        // Sorting is disabled when SWT.MULTI is set
        initialize(parent, (style & SWT.MULTI) == 0);
    }

    /**
     * Constructor for a single column of a <code>Table</code>. In order to
     * work, the parent must be a <code>MultiSortTable</code> object. Other SWT
     * parents are not supported.
     */
    public MultiSortTableColumn(Table parent, int style, int index) {
        super(parent, style, index);
        // This uses the same style-bit test as the other constructor. A column built with SWT.MULTI
        // set gets no selection listener, so header clicks never reach the table's sort listeners.
        initialize(parent, (style & SWT.MULTI) == 0);
    }

    /**
     * Private helper method called from each constructor to initialize the
     * state.
     */
    private void initialize(Table parent, boolean allowSorting) {
        if (!(parent instanceof MultiSortTable)) {
            throw new IllegalArgumentException();
        }

        // Every column starts unsorted and without an arrow image.
        mySortDirection = SWT.NONE;

        // Columns that allow sorting have a sort listener associated with them
        if (allowSorting) {
            addSelectionListener(new MultiSortColumnListener((MultiSortTable) parent));
        }

        // A column released with its table or shell gets the Dispose event but no dispose()
        // call, so the arrow images are freed here; the column drops its image first.
        addListener(SWT.Dispose, new Listener() {
            public void handleEvent(Event event) {
                setImage(null);
                if (myUpArrow != null) {
                    myUpArrow.dispose();
                }
                if (myDownArrow != null) {
                    myDownArrow.dispose();
                }
            }
        });

    }

    /***************************************************************************
     * Attribute Accessors/Mutators
     */
    /**
     * Returns the sort index of the column.
     */
    public int getSort() {
        // The result is only ever SWT.NONE, SWT.UP or SWT.DOWN, because setSort ignores every
        // other value.
        return mySortDirection;
    }

    /**
     * Sets the sort indicator for the table. The always helpful point is that
     * calling this method does not cause the table data to actually be sorted,
     * it simply adjusts the various indicators.
     * 
     * @param direction
     *            Use <code>SWT.UP<code> to indicate the sorting order of the column is ascending (1, 2, 3, ...).
     *            Use <code>SWT.DOWN<code> to indicate the sorting order of the
     *            column is descending (3, 2, 1, ...). Use
     *            <code>SWT.NONE<code> to clear any sort indicators set up on
     *            the column.
     */
    public void setSort(int direction) {
        // Any unrecognised value leaves both the image and the stored direction unchanged.
        switch (direction) {
        case SWT.NONE:
            setImage(null);
            mySortDirection = direction;
            break;

        case SWT.UP:
            // The image comes from this column's cache, so repeated calls reuse one Image
            // instance.
            setImage(getSortImage(direction));
            mySortDirection = direction;
            break;

        case SWT.DOWN:
            setImage(getSortImage(direction));
            mySortDirection = direction;
            break;

        default:
            // Simply ignore anything we don't like
            break;
        }
    }

    /***************************************************************************
     * Image creation
     */
    /**
     * Helper method to the set individual column cell sorting images if the
     * column is set to down sort or up sort. Each image is created once and
     * cached for later calls.
     * 
     * @param direction
     *            The direction of the sort image. The only directions handled
     *            are <code>SWT.DOWN</code> and <code>SWT.UP</code>.
     */
    private Image getSortImage(int direction) {

        // The arrow images are created and cached per column, not shared between columns.
        Display display = getParent().getDisplay();

        // Declare variables we'll need to draw the images
        GC gc;
        PaletteData palette;
        ImageData imageData;

        switch (direction) {
        case SWT.UP:

            // Check for already cached arrow
            if (myUpArrow != null) {
                return myUpArrow;
            }

            // Define some colors we'll be using in the creation of the image
            // data.
            Color c1 = display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
            Color c2 = display.getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
            Color c3 = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);

            // The palette has three entries. Index 2, the widget background, is the one made
            // transparent below.
            palette = new PaletteData(new RGB[] { c1.getRGB(), c2.getRGB(), c3.getRGB() });

            imageData = new ImageData(8, 8, 4, palette);
            // Pixels in the background colour (index 2) are drawn transparent, so only the arrow
            // lines show.
            imageData.transparentPixel = 2;

            // Create the image that will hold the arrow.
            myUpArrow = new Image(display, imageData);

            // Setup graphics context to draw the different pixels.
            gc = new GC(myUpArrow);

            // Set the background to the default and fill the entire box.
            gc.setBackground(c3);
            // The whole 8x8 area is filled with the transparent colour first, so every pixel off
            // the arrow is invisible.
            gc.fillRectangle(0, 0, 8, 8);

            // Draw the actual arrow and save the image.
            gc.setForeground(c1);
            // Polyline points are x,y pairs within the 8x8 image. The shadow colour draws one edge
            // and the highlight colour the other.
            int[] line1 = { 0, 6, 1, 6, 1, 4, 2, 4, 2, 2, 3, 2, 3, 1 };
            gc.drawPolyline(line1);

            gc.setForeground(c2);
            int[] line2 = { 0, 7, 7, 7, 7, 6, 6, 6, 6, 4, 5, 4, 5, 2, 4, 2, 4, 1 };
            gc.drawPolyline(line2);

            // Free the graphics context being used.
            gc.dispose();

            // The image stays cached until the column is disposed.
            return myUpArrow;

        case SWT.DOWN:

            // Check for already cached arrow
            if (myDownArrow != null) {
                return myDownArrow;
            }

            // Define some colors we'll be using in the creation of the image
            // data.
            c1 = display.getSystemColor(SWT.COLOR_WIDGET_NORMAL_SHADOW);
            c2 = display.getSystemColor(SWT.COLOR_WIDGET_HIGHLIGHT_SHADOW);
            c3 = display.getSystemColor(SWT.COLOR_WIDGET_BACKGROUND);

            palette = new PaletteData(new RGB[] { c1.getRGB(), c2.getRGB(), c3.getRGB() });

            imageData = new ImageData(8, 8, 4, palette);
            imageData.transparentPixel = 2;

            // Create the image that will hold the arrow.
            myDownArrow = new Image(display, imageData);

            // Setup graphics context to draw the different pixels.
            gc = new GC(myDownArrow);

            // Set the background to the default color and fill the enire box.
            gc.setBackground(c3);
            gc.fillRectangle(0, 0, 8, 8);

            // Draw the actual arrow and save the image.
            gc.setForeground(c1);
            // The down arrow uses the same two colours and background as the up arrow.
            int[] line3 = { 7, 0, 0, 0, 0, 1, 1, 1, 1, 3, 2, 3, 2, 5, 3, 5, 3, 6 };
            gc.drawPolyline(line3);

            gc.setForeground(c2);
            int[] line4 = { 4, 6, 4, 5, 5, 5, 5, 3, 6, 3, 6, 1, 7, 1 };
            gc.drawPolyline(line4);

            // Free the graphics context being used.
            gc.dispose();

            // The image stays cached until the column is disposed.
            return myDownArrow;

        // This branch returns null, and setSort never asks for any other direction.
        default:
            // Simply ignore anything we don't like
            return null;
        }
    }

    /***************************************************************************
     * Attribute Declarations
     */
    // The cached sort images, created on first use so they are not rebuilt
    // every time they are needed.
    private Image myUpArrow;
    /**
     * Each image stays null until that direction is first shown, and it is freed when the column
     * is disposed.
     */
    private Image myDownArrow;

    // Identifies the type of sort the column is acting as a trigger for. It
    // should correspond to the value of the image being displayed as a column
    // header.
    private int mySortDirection;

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
    protected void checkSubclass() {
        // Do nothing. This is simply an override to allow other classes to
        // extend this column.
    }

    /**
     * Disposes the native resources allocated by the column's cell images.
     */
    @Override
    public void dispose() {
        // super.dispose() sends the Dispose event, whose listener has already freed the images;
        // disposing them again below does nothing.
        super.dispose();

        // An image is null if that direction was never shown on this column.
        if (myUpArrow != null) {
            myUpArrow.dispose();
        }

        if (myDownArrow != null) {
            myDownArrow.dispose();
        }
    }
}
