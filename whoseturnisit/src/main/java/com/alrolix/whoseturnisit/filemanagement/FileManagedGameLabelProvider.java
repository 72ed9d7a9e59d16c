/*
 * Supplies the text and images for a table of FileManagedGame rows by mapping each column index to
 * one of the game's values. Both getters throw on any element that is not a FileManagedGame. Index
 * 1 is shared by the icon and name constants, so that column shows the program's icon beside its
 * name, while columns 0, 2 and 3 are text only.
 */
package com.alrolix.whoseturnisit.filemanagement;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class FileManagedGameLabelProvider extends LabelProvider implements ITableLabelProvider {

	public static final int COLUMN_INDEX_GAME_NAME = 0;
	/**
	 * Same value as COLUMN_INDEX_PLAYED_WITH_NAME, so the icon and the name land in one column.
	 */
	public static final int COLUMN_INDEX_PLAYED_WITH_ICON = 1;
	public static final int COLUMN_INDEX_PLAYED_WITH_NAME = 1;
	public static final int COLUMN_INDEX_INCOMING_SHARE_DIR = 2;
	public static final int COLUMN_INDEX_OUTGOING_SHARE_DIR = 3;
	
	@Override
	public Image getColumnImage(Object element, int columnIndex) {
		if(!(element instanceof FileManagedGame)){
			throw new IllegalArgumentException("List must contain FileManagedGame objects.");
		}
		
		// Stays null for every column but 1, so the viewer draws no image in those columns.
		Image image = null;
		FileManagedGame fileGame = (FileManagedGame)element;

		switch(columnIndex){
		case COLUMN_INDEX_GAME_NAME:
			break;
		case COLUMN_INDEX_PLAYED_WITH_ICON:
			image = fileGame.getProgram().getIcon();
			break;
		case COLUMN_INDEX_INCOMING_SHARE_DIR:
			break;
		case COLUMN_INDEX_OUTGOING_SHARE_DIR:
			break;
		default:
			// This should never happen
			break;
		}
		
		return image;
	}

	@Override
	public String getColumnText(Object element, int columnIndex) {
		if(!(element instanceof FileManagedGame)){
			throw new IllegalArgumentException("List must contain FileManagedGame objects.");
		}
		
		// An index outside 0 to 3 reaches the default branch and leaves this null.
		String text = null;
		FileManagedGame fileGame = (FileManagedGame)element;
		
		switch(columnIndex){
		case COLUMN_INDEX_GAME_NAME:
			text = fileGame.getGameName();
			break;
		case COLUMN_INDEX_PLAYED_WITH_NAME:
			text = fileGame.getProgram().getName();
			break;
		case COLUMN_INDEX_INCOMING_SHARE_DIR:
			// getAbsolutePath resolves a relative File against the current working directory, so
			// the column shows a full path either way.
			text = fileGame.getSharedIncommingDirectory().getAbsolutePath();
			break;
		case COLUMN_INDEX_OUTGOING_SHARE_DIR:
			text = fileGame.getSharedOutgoingDirectory().getAbsolutePath();
			break;
		default:
			// This should never happen
			break;
		}

		return text;
	}

}
