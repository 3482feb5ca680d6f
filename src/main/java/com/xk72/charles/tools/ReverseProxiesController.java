/*
 * Runs the reverse proxy rules as ReverseProxyServer instances, one for each enabled rule, and
 * registers itself with the proxy manager as a controller. start builds each server from its rule
 * plus the global SSL decryption settings, and stop unregisters, stops every server and clears the
 * list. Calls for throttling, external proxy, SSL decryption and SSL locations are passed on to
 * each running server, so changes made while running reach servers that have already started.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ServerConfigurer;
import com.xk72.charles.ServerController;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.net.LocationPattern;
import com.xk72.proxy.server.ProxyServer;
import com.xk72.proxy.reverse.ReverseProxyServer;
import com.xk72.throttle.ThrottleProvider;

import java.io.IOException;
import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class ReverseProxiesController implements ServerController {
	
	/**
	 * Holds only the servers whose start succeeded.
	 */
	private final List<ReverseProxyServer> reverseProxies;
	private ReverseProxiesTool tool;
	
	ReverseProxiesController(ReverseProxiesTool tool) {
		this.tool = tool;
		this.reverseProxies = new ArrayList<>();
	}

	@Override
	public boolean isActive() {
	
		if (!this.reverseProxies.isEmpty()) {
			return true;
		}
		
		return false;
	}

	@Override
	public void start() {
	
	  List<ReverseProxiesTool.ReverseProxiesConfiguration.ReverseProxy> reverseProxyRules = tool.getReverseProxiesConfiguration().getReverseProxies();
	  for (ReverseProxiesTool.ReverseProxiesConfiguration.ReverseProxy rule : reverseProxyRules) {
	  		if (rule != null && rule.isEnabled()) {
	  			// A destination port is optional here; getDestPortOrDefault supplies one when the
	  			// rule has none.
	  			if (rule.getSourcePort() != null && rule.getDestHost() != null) {
		  			ReverseProxyServer server = new ReverseProxyServer();
		  			server.setDestHost(rule.getDestHost());
		  			server.setDestPort(rule.getDestPortOrDefault());
		  			server.setRewriteRedirects(rule.isRewriteRedirects());
		  			server.setPreserveHostHeader(rule.isPreserveHostHeader());
		  			// SSL settings are copied from the proxy configuration at start; later changes
		  			// arrive through setSsldecryption and the add/removeAllowedLocations methods.
		  			server.setDecryptSSL(tool.context.getConfiguration().getProxyConfiguration().isDecryptSSL());
		  			server.addSSLLocations(tool.context.getConfiguration().getProxyConfiguration().getSSLLocations().getLocationPatterns());
		  			server.setProxyManager(tool.context.getProxyManager());
		  			server.setHandler(tool.context.getProxyManager().getHandler());
		  			
		  			// Now start the server
		  			try {
		  				// Binds to the rule's source address when given, otherwise to all local
		  				// addresses; only IOException is caught, so any other exception leaves
		  				// start before the controller registers.
		  				server.start(rule.getSourceAddress() != null ? new InetSocketAddress(rule.getSourceAddress(), rule.getSourcePort()) : new InetSocketAddress(rule.getSourcePort()));
		  				reverseProxies.add(server);
		  			} catch (IOException e) {
		  				CharlesContext.getInstance().error("Reverse Proxies", "Failed to start reverse proxy rule: " + rule, e);
		  			}
	  			}
	  		}
	  }
	
	  // Add self as proxy listener
		tool.context.getProxyManager().addController(this);
	}

	
	@Override
	public void stop() {
		
		// Remove self as proxy listener
		tool.context.getProxyManager().removeController(this);
		
		// Stop all reverseProxies
		for (int i = 0; i < reverseProxies.size(); i++) {
			ProxyServer server = reverseProxies.get(i);
			server.stop();
		}
	  	reverseProxies.clear();

	}

	@Override
	public void applyThrottling(ThrottleProvider provider, ThrottlingConfiguration config) {
		// A null configuration only switches throttling off on each server.
		if (config != null) {
			for (int i = 0; i < reverseProxies.size(); i++) {
				ProxyServer server = reverseProxies.get(i);
				ServerConfigurer.applyThrottling(provider, server, config);
				server.setThrottling(true);
			}
		} else {
			for (int i = 0; i < reverseProxies.size(); i++) {
				ProxyServer server = reverseProxies.get(i);
				server.setThrottling(false);
			}
		}
	}

	@Override
	public void setEnabled(boolean enabled) {
		
	}

	@Override
	public boolean isAvailable() {
		return true;
	}

	@Override
	public void setPriority(int priority) {
		
	}

	@Override
	public void setExternalProxy(ExternalProxyConfiguration config) {
		// start applies no external proxy, so only servers running at the time of this call
		// receive it.
		for (int i = 0; i < reverseProxies.size(); i++) {
			ProxyServer server = reverseProxies.get(i);
			ServerConfigurer.applyExternalProxy(server, config);
		}
	}

	@Override
	public int getConnectionCount() {
		// Connections are not counted here, so -1 is returned.
		return -1;
	}
	
	@Override
	public void setSsldecryption(boolean sslDecryption) {
		for (int i = 0; i < reverseProxies.size(); i++) {
			ReverseProxyServer server = reverseProxies.get(i);
			server.setDecryptSSL(sslDecryption);
		}
	}

	@Override
	public void addAllowedLocations(Collection<? extends LocationPattern> allowedLocations) {
		// Newly allowed locations are added to each running server's SSL locations.
		for (int i = 0; i < reverseProxies.size(); i++) {
			ReverseProxyServer server = reverseProxies.get(i);
			server.addSSLLocations(allowedLocations);
		}
	}

	@Override
	public void removeAllowedLocations(Collection<? extends LocationPattern> allowedLocations) {
		for (int i = 0; i < reverseProxies.size(); i++) {
			ReverseProxyServer server = reverseProxies.get(i);
			server.removeSSLLocations(allowedLocations);
		}
	}
	
}
