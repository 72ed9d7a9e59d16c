/*
 * Holds a game's name, the installed program it is played with, and its incoming and outgoing
 * shared directories. Every value is checked once in the constructor and can afterwards only be
 * read through the getters, which the label provider uses to fill table columns.
 */
package com.alrolix.whoseturnisit.filemanagement;

import com.alrolix.whoseturnisit.programs.InstalledProgram;

import java.io.File;

public class FileManagedGame {
	private String myGameName;
	private InstalledProgram myInstalledProgram;
	private File mySharedIncommingDir;
	private File mySharedOutgoingDir;
	
	/**
	 * Rejects a null or empty name, a null program, and any directory that is null, missing or not
	 * a directory, so each getter returns a non-null value; the directories are checked only here,
	 * not when later read.
	 */
	public FileManagedGame(String gameName, InstalledProgram program, File sourceSharedDir, File outgoingSharedDir){
		if(gameName == null || gameName.length() == 0){
			throw new IllegalArgumentException("FileManagedGame must have a game name");
		}
		
		if(program == null){
			throw new IllegalArgumentException("FileMangedGame just have a program");
		}
		
		if(sourceSharedDir == null || !sourceSharedDir.exists() || !sourceSharedDir.isDirectory()){
			throw new IllegalArgumentException("FileMangedGame must point to an incomming source directory");
		}
		
		if(outgoingSharedDir == null || !outgoingSharedDir.exists() || !outgoingSharedDir.isDirectory()){
			throw new IllegalArgumentException("FileMangedGame must point to an outgoing directory");
		}
		
		myGameName = gameName;
		myInstalledProgram = program;
		mySharedIncommingDir = sourceSharedDir;
		mySharedOutgoingDir = outgoingSharedDir;
	}
	
	public String getGameName(){
		return myGameName;
	}
	
	public InstalledProgram getProgram(){
		return myInstalledProgram;
	}
	
	public File getSharedIncommingDirectory(){
		return mySharedIncommingDir;
	}
	
	public File getSharedOutgoingDirectory(){
		return mySharedOutgoingDir;
	}
	
}
