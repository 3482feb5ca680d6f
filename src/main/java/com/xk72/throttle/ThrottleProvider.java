/*
 * Simulates a slow link by sleeping. delay waits for the configured latency, and pace waits as
 * long as the given number of bytes would take at the configured bandwidth.
 */
package com.xk72.throttle;

import com.xk72.charles.config.ThrottlingConfiguration;

public class ThrottleProvider {

	public void delay(ThrottlingConfiguration configuration) {
		sleep(configuration.getLatency());
	}

	public void pace(ThrottlingConfiguration configuration, int bytes) {
		// For example, 8192 bytes at a bandwidth of 400000 sleep 8192 * 1000 / 400000 = 20 ms; a
		// bandwidth of 0 or less turns pacing off.
		if (configuration.getBandwidth() > 0) sleep(bytes * 1000L / configuration.getBandwidth());
	}

	private static void sleep(long ms) {
		try {
			Thread.sleep(ms);
		} catch (InterruptedException e) {
			// Sets the interrupt flag again so that callers can still see the interrupt.
			Thread.currentThread().interrupt();
		}
	}

}
