/*
 * Throttling settings; ProxyManager hands them to controllers only while enabled and passes null
 * otherwise, so bandwidth and latency are kept but not used.
 */
package com.xk72.charles.config;

public class ThrottlingConfiguration {

	private boolean enabled;
	/**
	 * Both are zero until set.
	 */
	private int bandwidth, latency;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	// Bytes a second
	public int getBandwidth() {
		return bandwidth;
	}

	public void setBandwidth(int bandwidth) {
		this.bandwidth = bandwidth;
	}

	// Milliseconds
	public int getLatency() {
		return latency;
	}

	public void setLatency(int latency) {
		this.latency = latency;
	}

}
