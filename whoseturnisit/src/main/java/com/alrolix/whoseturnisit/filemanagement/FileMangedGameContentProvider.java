/*
 * Turns a viewer input that is an AbstractList of FileManagedGame into the element array a
 * TableViewer displays. inputChanged only checks that the viewer and the new input have the
 * accepted types. getElements repeats the list check, then copies the list into a typed array.
 */
package com.alrolix.whoseturnisit.filemanagement;

import java.util.AbstractList;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;

public class FileMangedGameContentProvider implements IStructuredContentProvider {

	@Override
	public void dispose() {
		// Nothing to do
	}
	
	@Override
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput) {
		if(!(viewer instanceof TableViewer)){
			throw new IllegalArgumentException("FileMangedGameContentProvider only valid for TableViewer controls");			
		}
		
		// A null input is accepted here, matching getElements, which shows no rows for it.
		if((newInput != null) && !(newInput instanceof AbstractList<?>)){
			throw new IllegalArgumentException("FileMangedGameContentProvider only valid for AbstractList<FileManagedGame> objects");
		}
	}
	
	@Override
	public Object[] getElements(Object inputElement){
		if((inputElement != null) && !(inputElement instanceof AbstractList<?>)){
			throw new IllegalArgumentException("The argument 'inputElement' must be an abstract list of managed games.");
		}

		// No input means no games to show
		if(inputElement == null){
			return new FileManagedGame[0];
		}

		// Only the first element's type is checked, and an empty list skips the check and yields
		// an empty array.
		if((((AbstractList<?>)inputElement).size() > 0) && !(((AbstractList<?>)inputElement).get(0) instanceof FileManagedGame)){
			throw new IllegalArgumentException("The argument 'inputElement' must contain 'FileManagedGame' objects.");			
		}

		@SuppressWarnings("unchecked")
		AbstractList<FileManagedGame> fileManagedGameList = (AbstractList<FileManagedGame>)inputElement;
		
		// Because the array is sized to the list, toArray fills it and returns that same array.
		return fileManagedGameList.toArray(new FileManagedGame[fileManagedGameList.size()]);
	}
}
