/*
 * Static helpers that copy throttling and external proxy settings onto a ProxyServer.
 */
package com.xk72.charles;

import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.proxy.server.ProxyServer;
import com.xk72.throttle.ThrottleProvider;

public final class ServerConfigurer {

	public static void applyThrottling(ThrottleProvider provider, ProxyServer server, ThrottlingConfiguration configuration) {
		server.setThrottleProvider(provider);
		server.setThrottlingConfiguration(configuration);
	}

	public static void applyExternalProxy(ProxyServer server, ExternalProxyConfiguration configuration) {
		// A null or disabled configuration reaches the server as null, so it only ever holds an
		// enabled one or none.
		server.setExternalProxy(configuration != null && configuration.isEnabled() ? configuration : null);
	}

}
