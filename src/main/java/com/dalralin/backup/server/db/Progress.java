/*
 * Tracks the progress of a labelled task as a total step count and a current mark, with a
 * free-form property table, and leaves the reporting to subclasses through onStart, onUpdate and
 * onFinish.
 */
package com.dalralin.backup.server.db;

import java.util.Hashtable;

public abstract class Progress {
	private String label = null;
	private int steps = 0;
	private int mark = 0;

	private Hashtable<String, Object> properties = new Hashtable<String, Object>();
	
	
	public Progress(String label, int steps) {
		this.label = label;
		this.steps = steps;
		mark = 0;
	}

	public Progress(String label) {
		this.label = label;
		this.steps = 0;
		mark = 0;		
	}
	
	public Object getProperty(String key){
		return properties.get(key);
	}
	
	public void setProperty(String key, Object data){
		properties.put(key, data);
	}
	
	
	public String getLabel() {
		return this.label;
	}

	public int getSteps() {
		return this.steps;
	}

	public int getMark(){
		return this.mark;
	}
	
	public void setMark(int i){
		this.mark = i;
	}
	
	public void setSteps(int i){
		this.steps = i;
	}
	
	public void setLabel(String s){
		this.label = s;		
	}
	
	
	public abstract void onUpdate(String label, int mark);
	public abstract void onStart(String label);
	public abstract void onFinish(String label);
	
	/**
	 * Reports the current mark to the two-argument onUpdate and only then advances it, so the
	 * first call reports 0, the next 1.
	 */
	public void onUpdate(String label){
		onUpdate(label, getMark());
		
		mark ++;
	}
	
}
