/*
 * Wraps a DatabaseControlData together with a reference counter that callers raise with
 * addReference and lower with removeReference; resetReferenceCount sets it back to zero.
 */
package com.dalralin.backup.server.db;

public class DatabaseManagerEntity {
	
	private DatabaseControlData controlData = null;

	private int referenceCount = 0;
	
	protected DatabaseManagerEntity(){
		
	}
	
	public int getReferenceCount(){
		return referenceCount;
	}
	
	public void resetReferenceCount(){
		referenceCount = 0;
	}
	
	public void addReference(){
		referenceCount ++;
	}
	
	public void removeReference(){
		referenceCount -- ;
	}
	
	public DatabaseManagerEntity(DatabaseControlData controlData){
		this.controlData = controlData;
	}
}
