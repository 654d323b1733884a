/*
 * Watchdog thread that closes a SocketChannel when a read or write has waited too long or the task
 * signal reports an interrupt. It wakes every check_timeout_rate_milis, adds that period to the
 * elapsed time while running, and parks on its own monitor while suspended. resumeTimer restarts
 * the count and wakes it, stopTimer parks it on a later tick, and killTimer ends the loop. After
 * closing the socket it leaves isError and the error message set for the owner to read.
 */
package com.dalralin.backup.server.worker;

import com.dalralin.backup.server.om.task.TaskSignal;

import java.io.IOException;
import java.nio.channels.SocketChannel;

import mazz.i18n.Logger;
import mazz.i18n.LoggerFactory;
import mazz.i18n.annotation.I18NMessage;

public class SocketTimer extends Thread {
	private static final Logger logger = LoggerFactory.getLogger(SocketTimer.class);
	
	@I18NMessage("Socket timeout cause (task interrupted)")
	public static final String SOCKET_TIMEOUT_TASK_INTERRUPTED = "Messages.Main.socket-timeout-task-interrupted";
	
	@I18NMessage("Socket timed out after waiting for more than {0} seconds to read/write") 
	public static final String SOCKET_TIMEOUT = "Messages.Main.socket-timeout-read";
	
	
	private long networkTimeoutMilis;
	private long timeElapsed;
	private SocketChannel sockC;
	private boolean threadSuspended;
	private boolean threadKill;
	private boolean exitSignal;
	private String errorMsg;
	private boolean isError;
	
	private TaskSignal signal;
	
	// How long to wait between timeout cycles
	protected static long check_timeout_rate_milis = 1000;

	
	public SocketTimer(long networkTimeOutMilis, SocketChannel sockC) {
		this.networkTimeoutMilis = networkTimeOutMilis;
		this.timeElapsed = 0;
		this.sockC = sockC;
		// Starts suspended, so run() parks after its first tick until resumeTimer is called.
		this.threadSuspended = true;
		this.threadKill = false;
		this.isError = false;
		this.exitSignal = false;
		this.errorMsg = new String();
		
	}
	
	private void setErrorMessage(String errorMsg) {
		this.errorMsg = errorMsg;
	}
	
	public boolean isError() {
		return isError;
	}

	public boolean isExitSignalSet() {
		return exitSignal;
	}

	public String getErrorMessage() {
		return this.errorMsg;
	}
	
	public synchronized void reset() {
		timeElapsed = 0;
	}
	
	public synchronized void killTimer() {
		threadKill = true;
		// Resuming wakes a thread parked in wait() so it reaches the threadKill check and returns.
		resumeTimer();
	}
	
	public synchronized void stopTimer() {
		threadSuspended = true;
	}
	
	public synchronized void resumeTimer() {
		timeElapsed = 0;
		threadSuspended = false;
		notify();
	}
	
	public synchronized void setTimeOut(long timeout) {
		this.networkTimeoutMilis = timeout;
	}
	

	public synchronized void setTaskSignal(TaskSignal signal) {
		this.signal = signal;
	}
	
	private void exitTimeout() {
		this.exitSignal = true;
	}
	
	/**
	 * The timeout message shows whole seconds by integer division, so 30500 ms reports 30.
	 */
	private void timeout() {
		
		// keep the interrupt message if the exit signal already set one
		if(!exitSignal)
			setErrorMessage(logger.getMsgString(SOCKET_TIMEOUT,( this.networkTimeoutMilis / 1000)));
		
		isError = true;
		
		try {
			sockC.close();
		} catch(IOException e) {
			// ignored, the socket is being abandoned anyway
		}
	}
	
	public void run() {
		for(;;) {
			
			try {
				Thread.sleep(check_timeout_rate_milis);
				
				// Only call exit signal once
				if(signal != null && !exitSignal && signal.hasInterrupt()) {
					this.setErrorMessage(logger.getMsgString(SOCKET_TIMEOUT_TASK_INTERRUPTED));
					this.exitTimeout();
				} 
				
				// see if the thread should go to sleep
				else if(!exitSignal) {
					if(threadSuspended) {
						synchronized(this) {
							// The loop re-checks after each wake, and only the notify in
							// resumeTimer or killTimer wakes it.
							while (threadSuspended && !(signal != null && signal.hasInterrupt() )) {
								wait();
							}
					    }
					}
				}
				
				if(threadKill) return; // thread is dead
				
			} catch(InterruptedException e) {
				// if exit signal (timeout) is set, by pass waiting below
				if(!exitSignal) continue;
			}
			
			
			// close the socket once the exit signal is set or the timeout has elapsed
			synchronized(this) {
				// With a 30000 ms timeout and 1000 ms ticks, the socket closes on the 31st tick
				// after a resume, because the test is strictly greater than.
				timeElapsed += check_timeout_rate_milis;
				if(exitSignal || (timeElapsed > networkTimeoutMilis) ) {
					timeout();
					break;
				}
			}
			
		}
	}
}
