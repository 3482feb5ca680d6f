/*
 * Starts a runnable on a new thread and returns that thread so callers can join it.
 */
package com.xk72.util;

public final class ThreadUtils {

	public static Thread start(Runnable runnable) {
		Thread thread = new Thread(runnable);
		thread.start();
		return thread;
	}

}
