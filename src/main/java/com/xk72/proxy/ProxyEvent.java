/*
 * Carries one proxied exchange as listeners see it: client and local socket addresses, the method,
 * the target parsed by setTarget and setPath, request and response headers, status, the remote
 * address and port, and an attribute map that listeners share. toLocation packs the target into a
 * Location for pattern matching, and toURL and toString print it.
 */
package com.xk72.proxy;

import com.xk72.net.Location;
import com.xk72.proxy.http.InterruptableChannel;

import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.MalformedURLException;
import java.net.SocketAddress;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class ProxyEvent {

	/**
	 * A plain HashMap with no synchronization of its own.
	 */
	private final Map<String, Object> attributes = new HashMap<>();
	private final InetSocketAddress client, local;
	private final InterruptableChannel channel;
	private final String method;
	private final Fields requestHeader = new Fields(), responseHeader = new Fields();
	private String protocol, host, path, query;
	private int port, status, remotePort;
	private InetAddress remoteAddress;
	private boolean wantResponseBodyDecoded;

	public ProxyEvent(SocketAddress client, SocketAddress local, InterruptableChannel channel, String method) {
		// These casts throw ClassCastException for socket addresses that are not
		// InetSocketAddress.
		this.client = (InetSocketAddress) client;
		this.local = (InetSocketAddress) local;
		this.channel = channel;
		this.method = method;
	}

	public Object getAttribute(String name) {
		return attributes.get(name);
	}

	public void setAttribute(String name, Object value) {
		attributes.put(name, value);
	}

	/**
	 * Creates the list on first use; if the name already holds something other than a List, the
	 * cast throws ClassCastException.
	 */
	@SuppressWarnings("unchecked")
	public void addToListAttribute(String name, Object value) {
		((List<Object>) attributes.computeIfAbsent(name, k -> new ArrayList<>())).add(value);
	}

	public InetAddress getClientAddress() {
		return client.getAddress();
	}

	public int getClientPort() {
		return client.getPort();
	}

	public InetAddress getClientLocalAddress() {
		return local.getAddress();
	}

	public int getClientLocalPort() {
		return local.getPort();
	}

	public String getMethod() {
		return method;
	}

	public String getProtocol() {
		return protocol;
	}

	public String getHost() {
		return host;
	}

	public int getPort() {
		return port;
	}

	public String getPath() {
		return path;
	}

	public String getQuery() {
		return query;
	}

	// hostAndPort is host[:port]; the port defaults to the protocol's own
	public void setTarget(String protocol, String hostAndPort) {
		int colon = hostAndPort.lastIndexOf(':');
		this.protocol = protocol;
		host = colon < 0 ? hostAndPort : hostAndPort.substring(0, colon);
		// For example, http with h:8080 gives port 8080 and https with h gives 443; a non-numeric
		// port throws NumberFormatException.
		port = colon < 0 ? (protocol.equals("https") ? 443 : 80) : Integer.parseInt(hostAndPort.substring(colon + 1));
	}

	public void setPath(String pathAndQuery) {
		int q = pathAndQuery.indexOf('?');
		path = q < 0 ? pathAndQuery : pathAndQuery.substring(0, q);
		// /a?b=1 gives path /a and query b=1; /a? gives an empty query, while no ? at all gives
		// null.
		query = q < 0 ? null : pathAndQuery.substring(q + 1);
	}

	public Location toLocation() {
		// The port is boxed and never null, so a pattern with a port compares against it; it is 0
		// before setTarget runs.
		return new Location(protocol, host, port, path, query);
	}

	public URL toURL() throws MalformedURLException {
		return new URL(toLocation().toString());
	}

	public Fields getRequestHeader() {
		return requestHeader;
	}

	public Fields getResponseHeader() {
		return responseHeader;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public InetAddress getRemoteAddress() {
		return remoteAddress;
	}

	public void setRemoteAddress(InetAddress remoteAddress) {
		this.remoteAddress = remoteAddress;
	}

	public int getRemotePort() {
		return remotePort;
	}

	public void setRemotePort(int remotePort) {
		this.remotePort = remotePort;
	}

	public boolean isWantResponseBodyDecoded() {
		return wantResponseBodyDecoded;
	}

	public void setWantResponseBodyDecoded() {
		// There is no setter back to false; once asked for, decoding stays requested for this
		// event.
		wantResponseBodyDecoded = true;
	}

	public InterruptableChannel getInterruptableChannel() {
		return channel;
	}

	public String toString() {
		return method + " " + toLocation();
	}

}
