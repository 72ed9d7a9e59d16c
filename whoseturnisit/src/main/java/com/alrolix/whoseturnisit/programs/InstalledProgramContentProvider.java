package com.alrolix.whoseturnisit.programs;

import java.util.AbstractList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

/**
 * Provides the rows of a JFace TableViewer from an AbstractList of InstalledProgram. A List that
 * does not extend AbstractList is rejected.
 */
public class InstalledProgramContentProvider implements IStructuredContentProvider
{

    public void dispose() { }

    /* ****************************************************************************************
     * Purpose: To Throw exceptions on invalid input, if this is used wrong the anticipation
     *          is that it will throw exceptions at developers if they make mistakes.
     **************************************************************************************** */ 
    public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
        // A null new input is allowed, since JFace passes null when the viewer's input is cleared.
        if ( !(viewer instanceof TableViewer) ) {
            throw new IllegalArgumentException("InstalledProgramContentProvider only valid for TableViewer controls");
        }else if ( newInput != null && !(newInput instanceof AbstractList<?>) ) {
            throw new IllegalArgumentException("InstalledProgramContentProvider only valid for AbstractList<InstalledProgram> objects");
        }
    }

    /* ****************************************************************************************
     * Purpose: To dynamically process the input, the List MUST contain InstalledProgram objects.
     **************************************************************************************** */
    @SuppressWarnings("unchecked")
    public Object[] getElements(Object inputElement) {
        Object[] ltResult = null;

        if ( !(inputElement == null || inputElement instanceof AbstractList<?>) ) {
            throw new IllegalArgumentException ("The argument 'inputElement' must be an abstract list of installed programs.");
        }

        // Only the first element's type is checked. A different type later in the list fails at
        // toArray with ArrayStoreException. An empty list gives an empty array.
        if ( ((AbstractList<?>)inputElement).size() > 0 &&
                !(((AbstractList<?>)inputElement).get(0) instanceof InstalledProgram) ) {
            throw new IllegalArgumentException ("The argument 'inputElement' must contain 'InstalledProgram' objects.");            
        } else {
            //We will hope that every other item in the list matches too...
            AbstractList<InstalledProgram> ltPrograms = (AbstractList<InstalledProgram>)inputElement;
            ltResult = ltPrograms.toArray(new InstalledProgram[ltPrograms.size()]);
        }

        return ltResult;
    }

}
