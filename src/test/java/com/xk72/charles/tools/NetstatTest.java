/*
 * Checks that the client-process lookup names the process at the other end of a loopback
 * connection. The client socket here belongs to this JVM, so the expected name is java.
 */
package com.xk72.charles.tools;

import com.xk72.proxy.ProxyEvent;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;

import org.junit.Test;

import static org.junit.Assert.assertEquals;

// Runs with stubs/ first on PATH
public class NetstatTest {

	@Test
	public void netstatNamesTheClientProcess() throws Exception {
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getLoopbackAddress());
				Socket client = new Socket(InetAddress.getLoopbackAddress(), server.getLocalPort());
				Socket accepted = server.accept()) {
			// The event is built from the accepted socket, so its remote address is the client
			// socket opened above; the channel is null because no request is served.
			assertEquals("java", ClientProcessTool.netstatClientProcess(new ProxyEvent(accepted.getRemoteSocketAddress(), accepted.getLocalSocketAddress(), null, "GET")));
		}
	}

}
