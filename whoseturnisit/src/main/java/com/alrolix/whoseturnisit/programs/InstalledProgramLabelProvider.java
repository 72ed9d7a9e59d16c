/*
 * Supplies a table viewer with the text and image for each InstalledProgram row. Column 0 shows
 * the icon and the name, column 1 shows the executable's absolute path, and any other column gets
 * null. Elements that are not InstalledProgram objects throw IllegalArgumentException.
 */
package com.alrolix.whoseturnisit.programs;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class InstalledProgramLabelProvider extends LabelProvider implements ITableLabelProvider
{
    public static int   COLUMN_INDEX_GAME_NAME = 0;
    /**
     * The icon shares column 0 with the name, so that cell gets both an image and text.
     */
    public static int   COLUMN_INDEX_GAME_ICON = COLUMN_INDEX_GAME_NAME;
    public static int   COLUMN_INDEX_PROGRAM_PATH = 1;

    public Image getColumnImage(Object element, int columnIndex) {
        if ( !(element instanceof InstalledProgram) ) {
            throw new IllegalArgumentException("List must contain InstalledProgram objects.");
        }

        InstalledProgram program = (InstalledProgram)element;
        Image ltResult = null;

        if ( columnIndex == COLUMN_INDEX_GAME_ICON ) {
            ltResult = program.getIcon();
        }
        return ltResult;
    }

    public String getColumnText(Object element, int columnIndex) {
        if ( !(element instanceof InstalledProgram) ) {
            throw new IllegalArgumentException("List must contain InstalledProgram objects.");
        }

        InstalledProgram program = (InstalledProgram)element;
        String ltResult = null;

        if ( columnIndex == COLUMN_INDEX_GAME_NAME ) {
            ltResult = program.getName();
        } else if ( columnIndex == COLUMN_INDEX_PROGRAM_PATH ) {
            // The executable path is shown in absolute form even if it was given as a relative
            // path.
            ltResult = program.getSelectedExeFile().getAbsolutePath();
        }

        return ltResult;
    }
}
