/*
 * Listening settings for the proxy server: its port, whether SSL is decrypted, and for which
 * locations. ProxyManager reads them once, when it starts the server.
 */
package com.xk72.charles.config;

public class ProxyConfiguration {

	/**
	 * Used when no saved configuration gives another port.
	 */
	private int port = 8888;
	private boolean decryptSSL;
	private LocationPatternConfiguration sslLocations = new LocationPatternConfiguration();

	public int getPort() {
		return port;
	}

	public void setPort(int port) {
		this.port = port;
	}

	public boolean isDecryptSSL() {
		return decryptSSL;
	}

	public void setDecryptSSL(boolean decryptSSL) {
		this.decryptSSL = decryptSSL;
	}

	public LocationPatternConfiguration getSSLLocations() {
		return sslLocations;
	}

	public void setSSLLocations(LocationPatternConfiguration sslLocations) {
		this.sslLocations = sslLocations;
	}

}
