/*
 * Owns the proxy's shared listener chain and throttle provider and starts one ProxyServer from the
 * proxy part of the configuration. The server is given this manager and the handler before it
 * starts, so listeners added later through getHandler still see its traffic. Controllers
 * registered through addController are given the current throttling and external proxy settings
 * once, at registration.
 */
package com.xk72.charles;

import com.xk72.charles.config.CharlesConfiguration;
import com.xk72.charles.config.ProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.proxy.ProxyHandler;
import com.xk72.proxy.server.ProxyServer;
import com.xk72.throttle.ThrottleProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.Set;
import java.util.concurrent.CopyOnWriteArraySet;

public class ProxyManager {

	private final ProxyHandler handler = new ProxyHandler();
	private final ThrottleProvider throttleProvider = new ThrottleProvider();
	private final Set<ServerController> controllers = new CopyOnWriteArraySet<>();
	private final CharlesConfiguration configuration;

	ProxyManager(CharlesConfiguration configuration) throws IOException {
		this.configuration = configuration;
		ProxyConfiguration proxy = configuration.getProxyConfiguration();
		ProxyServer server = new ProxyServer();
		server.setProxyManager(this);
		server.setHandler(handler);
		server.setDecryptSSL(proxy.isDecryptSSL());
		server.addSSLLocations(proxy.getSSLLocations().getLocationPatterns());
		// Binds every local address on the configured port, 8888 by default; the port is read only
		// here, so a change needs a new ProxyManager.
		server.start(new InetSocketAddress(proxy.getPort()));
	}

	public ProxyHandler getHandler() {
		return handler;
	}

	public void addController(ServerController controller) {
		ThrottlingConfiguration throttling = configuration.getThrottlingConfiguration();
		// Disabled throttling is passed as null, so for a controller null means throttling is off.
		controller.applyThrottling(throttleProvider, throttling.isEnabled() ? throttling : null);
		controller.setExternalProxy(configuration.getExternalProxyConfiguration());
		// A set that ignores a controller already present and can be read while others add or
		// remove.
		controllers.add(controller);
	}

	public void removeController(ServerController controller) {
		controllers.remove(controller);
	}

}
