/*
 * Passes every accepted TCP connection on to one destination, set by setDestHost and setDestPort.
 * forward creates an event through open, which announces it with transactionConnect. forward then
 * hands the byte stream to the inherited tunnel and always fires transactionComplete, whether the
 * tunnel ends normally or fails. open is also used by the datagram and reverse-proxy subclasses.
 */
package com.xk72.proxy.forwarding;

import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.http.InterruptableChannel;
import com.xk72.proxy.server.ProxyServer;

import java.io.InputStream;
import java.net.Socket;
import java.net.SocketAddress;

public class ForwardingProxyServer extends ProxyServer {

	protected String destHost;
	protected int destPort;

	public void setDestHost(String destHost) {
		this.destHost = destHost;
	}

	public void setDestPort(int destPort) {
		this.destPort = destPort;
	}

	protected void handle(Socket client) throws Exception {
		forward(client, client.getInputStream(), "TCP", "tcp");
	}

	protected void forward(Socket client, InputStream in, String method, String protocol) throws Exception {
		ProxyEvent event = open(client.getRemoteSocketAddress(), client.getLocalSocketAddress(), method, protocol);
		try {
			tunnel(client, in, event);
		} finally {
			handler.fire(l -> l.transactionComplete(event));
		}
	}

	protected ProxyEvent open(SocketAddress client, SocketAddress local, String method, String protocol) {
		// Each event gets a new channel, and so a resolver of its own.
		ProxyEvent event = new ProxyEvent(client, local, new InterruptableChannel(), method);
		// The target joins host and port; for example host h with port 8080 gives h:8080.
		event.setTarget(protocol, destHost + ":" + destPort);
		handler.fire(l -> l.transactionConnect(event));
		return event;
	}

}
