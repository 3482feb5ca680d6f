/*
 * Root bean of the saved settings, read and written by XMLDecoder and XMLEncoder in
 * CharlesContext, so each part needs a public getter and setter pair. Every part starts with a
 * default so a fresh file needs no null checks, and the tool map grows as tools first ask for
 * their entries.
 */
package com.xk72.charles.config;

import java.util.HashMap;
import java.util.Map;

public class CharlesConfiguration {

	/**
	 * Defaults to port 8888 with decryption off and no SSL locations.
	 */
	private ProxyConfiguration proxyConfiguration = new ProxyConfiguration();
	private ThrottlingConfiguration throttlingConfiguration = new ThrottlingConfiguration();
	private ExternalProxyConfiguration externalProxyConfiguration = new ExternalProxyConfiguration();
	/**
	 * Keyed by tool name; AbstractTool.getConfiguration adds a default entry the first time a tool
	 * asks, so only tools that have asked appear here.
	 */
	private Map<String, Configuration> toolConfigurations = new HashMap<>();

	public ProxyConfiguration getProxyConfiguration() {
		return proxyConfiguration;
	}

	public void setProxyConfiguration(ProxyConfiguration proxyConfiguration) {
		this.proxyConfiguration = proxyConfiguration;
	}

	public ThrottlingConfiguration getThrottlingConfiguration() {
		return throttlingConfiguration;
	}

	public void setThrottlingConfiguration(ThrottlingConfiguration throttlingConfiguration) {
		this.throttlingConfiguration = throttlingConfiguration;
	}

	public ExternalProxyConfiguration getExternalProxyConfiguration() {
		return externalProxyConfiguration;
	}

	public void setExternalProxyConfiguration(ExternalProxyConfiguration externalProxyConfiguration) {
		this.externalProxyConfiguration = externalProxyConfiguration;
	}

	public Map<String, Configuration> getToolConfigurations() {
		return toolConfigurations;
	}

	public void setToolConfigurations(Map<String, Configuration> toolConfigurations) {
		this.toolConfigurations = toolConfigurations;
	}

}
