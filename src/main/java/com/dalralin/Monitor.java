package com.dalralin;

/**
 * Watches the running server's main thread: when the JVM is asked to stop
 * (SIGTERM), the main thread is interrupted so that it leaves its wait.
 */
public class Monitor {

	public static void monitor(final Main server) {
		Runtime.getRuntime().addShutdownHook(new Thread(new Runnable() {
			public void run() {
				server.interrupt();
			}
		}));
	}
}
