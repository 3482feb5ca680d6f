/*
 * Makes a local port act as the destination. A plain connection goes to the inherited serve with
 * the host and port fixed, and rewrite adjusts headers on the way out and on the way back. A
 * connection to destination port 443 goes through forward and is handled by tunnel.
 */
package com.xk72.proxy.reverse;

import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.forwarding.ForwardingProxyServer;
import com.xk72.proxy.http.InterruptableChannel;

import java.io.BufferedInputStream;
import java.net.Socket;

// Sends every request to the destination; with destination port 443 the client speaks TLS
public class ReverseProxyServer extends ForwardingProxyServer {

	private boolean rewriteRedirects, preserveHostHeader;

	public void setRewriteRedirects(boolean rewriteRedirects) {
		this.rewriteRedirects = rewriteRedirects;
	}

	public void setPreserveHostHeader(boolean preserveHostHeader) {
		this.preserveHostHeader = preserveHostHeader;
	}

	protected void handle(Socket client) throws Exception {
		if (destPort == 443) forward(client, client.getInputStream(), "CONNECT", "https");
		else serve(client, new BufferedInputStream(client.getInputStream()), new InterruptableChannel(), "http", destHost, destPort);
	}

	protected void rewrite(ProxyEvent event, boolean response) {
		String dest = event.getProtocol() + "://" + destHost + (destPort == 80 || destPort == 443 ? "" : ":" + destPort);
		Fields headers = response ? event.getResponseHeader() : event.getRequestHeader();
		String location = headers.get("Location");
		// Unless it is preserved, Host is replaced with the destination's host and port, for
		// example h:8080, so the origin sees itself being addressed.
		if (!response && !preserveHostHeader) {
			headers.remove("Host");
			headers.addField("Host", dest.substring(dest.indexOf("://") + 3));
		} else if (response && rewriteRedirects && location != null && location.startsWith(dest)) {
			headers.remove("Location");
			headers.addField("Location", event.getProtocol() + "://" + event.getClientLocalAddress().getHostAddress() + ":" + event.getClientLocalPort()
					+ location.substring(dest.length()));
		}
	}

}
