/*
 * Runs an external command through Runtime.exec for a database task, keeping the latest process
 * handle, its output readers, exit code and running flag as state that each exec call replaces.
 * Subclasses supply the preRun, run, postRun, stop and cleanup steps. In wait mode both pipes are
 * read to the end before waitFor, so the readers are exhausted afterward.
 */
package com.dalralin.backup.server.db;

import java.io.BufferedReader;
import java.io.InputStreamReader;

public abstract class ExternalDatabaseRunner {

	private DBConfig dbConfig = null;
	private BufferedReader processStdErr = null;
	private BufferedReader processStdOut = null;
	/**
	 * Stays 0 until a waiting exec finishes; a no-wait call keeps the previous value.
	 */
	private int processExitCode = 0;
	
	private Process processHandle = null;
	/**
	 * Every exec sets this, but only the waiting path clears it, so after execNoWait it stays
	 * true.
	 */
	private boolean processIsRunning = false;
	
	
	protected ExternalDatabaseRunner() {
		dbConfig = null;	
	}

	public ExternalDatabaseRunner(DBConfig dbConf){
		dbConfig = dbConf;
	}

	public BufferedReader getProcessStdErr(){
		return processStdErr;
	}
	
	public BufferedReader getProcessStdOut(){
		return processStdOut;
	}
	
	public Process getProcessHandle(){
		return processHandle;
	}

	public int getProcessExitCode(){
		return processExitCode;
	}
	
	public int execWait(String instruction) throws Exception {
		return exec(instruction, true);
	}

	public int execNoWait(String instruction) throws Exception {
		return exec(instruction, false);
	}
	
	public boolean isRunning(){
		return processIsRunning;
	}

	/**
	 * Returns the child's exit code when wait is true, otherwise 0 at once.
	 */
	public int exec(String instruction, boolean wait) throws Exception {
		Runtime runtime = Runtime.getRuntime();
		
		System.out.println("Exec: " + instruction);
		processIsRunning = true;
		processHandle = runtime.exec(instruction);
		
		processStdErr = new BufferedReader(new InputStreamReader(processHandle.getErrorStream()));
		processStdOut = new BufferedReader(new InputStreamReader(processHandle.getInputStream()));
		
		if(wait){
			// Drain both pipes while the child runs, so it never blocks on a full one
			Thread stdErrDrain = new Thread(() -> processStdErr.lines().count());
			stdErrDrain.start();
			// The current thread reads stdout while the helper reads stderr.
			processStdOut.lines().count();
			stdErrDrain.join();
			processHandle.waitFor();
			processIsRunning = false;
			processExitCode = processHandle.exitValue();
			return processHandle.exitValue();
		}
			
		return 0;
	}
	
	public abstract boolean preRun();
	public abstract boolean postRun();
	public abstract boolean run();
	
	public abstract boolean stop();
	public abstract boolean cleanup();
	
	
	
}
