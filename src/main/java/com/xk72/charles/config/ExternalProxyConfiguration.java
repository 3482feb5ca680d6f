/*
 * Bean for an upstream proxy host and port; ServerConfigurer passes it to a server only while
 * enabled is true, so host and port are otherwise ignored.
 */
package com.xk72.charles.config;

public class ExternalProxyConfiguration {

	private boolean enabled;
	private String host;
	private int port;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public String getHost() {
		return host;
	}

	public void setHost(String host) {
		this.host = host;
	}

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

}
