/*
 * Serves a file as LocalFileServer does, but through an SSL server socket on a port the system
 * picks, with a backlog of 1, bound to loopback.
 */
package com.xk72.charles.tools;

import com.xk72.proxy.server.ProxyServer;

import java.io.File;
import java.io.IOException;
import java.net.InetAddress;

public class SecureLocalFileServer extends LocalFileServer {

	public SecureLocalFileServer(File file) throws IOException {
		super(file, ProxyServer.sslContext(true).getServerSocketFactory().createServerSocket(0, 1, InetAddress.getByName(null)));
	}

}
