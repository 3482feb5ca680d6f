/*
 * Runs the port forwarding rules as a set of forwarding servers, one for each source port, and
 * joins the proxy manager as one controller for all of them. start reads the enabled rules from
 * the tool's configuration, starts a TCP or UDP forwarding server for each port in a rule's range,
 * and then registers itself. stop unregisters, stops every server and empties the list. The
 * forwardings list is the only state, so isActive and applyThrottling act on whichever servers
 * actually started; the remaining controller settings are ignored.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.ServerConfigurer;
import com.xk72.charles.ServerController;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.net.LocationPattern;
import com.xk72.proxy.base.BaseServer;
import com.xk72.proxy.forwarding.DatagramForwardingProxyServer;
import com.xk72.proxy.forwarding.ForwardingProxyServer;
import com.xk72.proxy.server.ProxyServer;
import com.xk72.throttle.ThrottleProvider;

import java.net.InetSocketAddress;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

final class PortForwardingController implements ServerController {
	
	/**
	 * Holds the started servers in start order; they are cast to ProxyServer when stopped or
	 * throttled.
	 */
	private final List<BaseServer> forwardings;
	private PortForwardingTool tool;
	
	PortForwardingController(PortForwardingTool tool) {
		this.tool = tool;
		this.forwardings = new ArrayList<>();
	}

	@Override
	public boolean isActive() {
	
		// True once at least one server has started, even if other rules failed.
		if (!this.forwardings.isEmpty()) {
			return true;
		}
		
		return false;
	}

	@Override
	public void start() {
	
		List<PortForwardingTool.PortForwardingConfiguration.PortForwarding> portForwardingRules = tool.getPortForwardingConfiguration().getPortForwardings();
		for (PortForwardingTool.PortForwardingConfiguration.PortForwarding rule : portForwardingRules) {
			if (rule != null && rule.isEnabled()) {
				try {
					// Rules that lack a source port, destination host or destination port are
					// skipped without an error.
					if (rule.getSourcePort() != null && rule.getDestHost() != null && rule.getDestPort() != null) {

						int startPort = rule.getSourcePort();
						int endPort = rule.getSourcePort();
						int dest = rule.getDestPort();
						// Without an end port, the range is the single source port.
						if (rule.getEndPort() != null) {
							endPort = rule.getEndPort();
						}

						if (endPort < startPort) {
							throw new IllegalArgumentException("End port is less than start port");
						} else if (startPort + 128 < endPort) { // limit on #s of ports in range
							throw new IllegalArgumentException("Too many ports in start port to end port range");
						}
						
						// What type of server to make?
						if (rule.getType() == null || rule.getType().equals("TCP")) {
							// A null type is treated as TCP; any type other than TCP or UDP starts
							// nothing.
							for (int port = startPort; port <= endPort; port++) {
								ForwardingProxyServer server = new ForwardingProxyServer();
								server.setDestHost(rule.getDestHost());
								// Ports map by offset: source 8000-8002 with destination 9000
								// forward to 9000, 9001 and 9002.
								server.setDestPort(dest + port - startPort);
								server.setProxyManager(tool.context.getProxyManager());
								server.setHandler(tool.context.getProxyManager().getHandler());
								// Binds to the rule's source address when one is given, otherwise
								// to all local addresses.
								server.start(rule.getSourceAddress() != null ? new InetSocketAddress(rule.getSourceAddress(), port) : new InetSocketAddress(port));
								forwardings.add(server);
							}
						} else if (rule.getType().equals("UDP")) {
							for (int port = startPort; port <= endPort; port++) {
								DatagramForwardingProxyServer server = new DatagramForwardingProxyServer();
								server.setDestHost(rule.getDestHost());
								server.setDestPort(dest + port - startPort);
								server.setProxyManager(tool.context.getProxyManager());
								server.setHandler(tool.context.getProxyManager().getHandler());
								server.start(rule.getSourceAddress() != null ? new InetSocketAddress(rule.getSourceAddress(), port) : new InetSocketAddress(port));
								forwardings.add(server);
							}
						}
					}
				} catch (Exception e) {
					// A failure reports the rule and moves on to the next one; servers already
					// started for this rule stay running and listed.
					CharlesContext.getInstance().error("Port Forwarding", "Failed to start port forwarding rule: " + rule, e);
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
		
		// Stop all port forwardings
		for (int i = 0; i < forwardings.size(); i++) {
			ProxyServer server = (ProxyServer)forwardings.get(i);
			server.stop();
		}
	  	// Clearing the list makes isActive false and keeps a later stop from stopping the same
	  	// servers again.
	  	forwardings.clear();

	}
	
	@Override
	public void applyThrottling(ThrottleProvider provider, ThrottlingConfiguration configuration) {
		// A null configuration only switches throttling off on each server and leaves its throttle
		// settings alone.
		if (configuration != null) {
			for (int i = 0; i < forwardings.size(); i++) {
				ProxyServer server = (ProxyServer)forwardings.get(i);
				ServerConfigurer.applyThrottling(provider, server, configuration);
				server.setThrottling(true);
			}
		} else {
			for (int i = 0; i < forwardings.size(); i++) {
				ProxyServer server = (ProxyServer)forwardings.get(i);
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
	public void setExternalProxy(ExternalProxyConfiguration configuration) {
	}

	@Override
	public int getConnectionCount() {
		// Connections are not counted for forwarding servers, so -1 is returned.
		return -1;
	}

	@Override
	public void setSsldecryption(boolean sslDecryption) {
	}

	@Override
	public void addAllowedLocations(Collection<? extends LocationPattern> allowedLocations) {
	}

	@Override
	public void removeAllowedLocations(Collection<? extends LocationPattern> allowedLocations) {
	}
	
}
