/*
 * Tests the running program's port forwarding and reverse proxy tools through their
 * configurations. Helpers build rules and install them with update, and they open direct
 * connections that neither follow redirects nor keep alive. The tests cover TCP port ranges,
 * refusal of bad rules, UDP relaying, Host and Location rewriting, TLS passthrough and decryption
 * on port 443, and throttling slowing both kinds of transfer.
 */
package com.xk72.charles.tools;

import com.xk72.charles.tools.PortForwardingTool.PortForwardingConfiguration.PortForwarding;
import com.xk72.charles.tools.ReverseProxiesTool.ReverseProxiesConfiguration.ReverseProxy;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URL;
import java.util.List;

import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.proxy.server.ProxyServer;

import org.junit.Test;

import static com.xk72.charles.Env.*;
import static org.junit.Assert.*;

public class ServersTest {

	private static final InetAddress LOOPBACK = InetAddress.getLoopbackAddress();

	/**
	 * A null end means the rule covers a single source port.
	 */
	private static PortForwarding forwarding(String type, int source, Integer end, int dest) {
		PortForwarding rule = new PortForwarding();
		rule.setType(type);
		rule.setSourcePort(source);
		rule.setEndPort(end);
		rule.setDestHost("127.0.0.1");
		rule.setDestPort(dest);
		return rule;
	}

	private static ReverseProxy reverse(int source, String host, int dest) {
		ReverseProxy rule = new ReverseProxy();
		rule.setSourcePort(source);
		rule.setDestHost(host);
		rule.setDestPort(dest);
		return rule;
	}

	private static void forward(boolean enabled, PortForwarding... rules) {
		PortForwardingTool tool = tool(PortForwardingTool.class);
		tool.getPortForwardingConfiguration().setPortForwardings(List.of(rules));
		tool.getPortForwardingConfiguration().setToolEnabled(enabled);
		tool.update();
	}

	private static void reverse(boolean enabled, ReverseProxy... rules) {
		ReverseProxiesTool tool = tool(ReverseProxiesTool.class);
		tool.getReverseProxiesConfiguration().setReverseProxies(List.of(rules));
		tool.getReverseProxiesConfiguration().setToolEnabled(enabled);
		tool.update();
	}

	/**
	 * A direct connection bypasses the proxy, and Connection: close makes each test use a
	 * connection of its own.
	 */
	private static HttpURLConnection direct(String url) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
		c.setInstanceFollowRedirects(false);
		c.setRequestProperty("Connection", "close");
		return c;
	}

	@Test
	public void portForwardingForwardsRangesAndRefusesBadOnes() throws Exception {
		ServerSocket[] dest = null;
		// Tries again until two adjacent loopback ports can both be bound as destinations.
		for (int port = freePort(); dest == null; port = freePort())
			try {
				dest = new ServerSocket[] { new ServerSocket(port, 5, LOOPBACK), new ServerSocket(port + 1, 5, LOOPBACK) };
			} catch (IOException e) {
			}
		int source = dest[0].getLocalPort() + 2, udp = freePort();
		try (DatagramSocket echo = new DatagramSocket(0, LOOPBACK); DatagramSocket client = new DatagramSocket()) {
			// The first two rules both start at source+5: one ends below its start and one spans
			// 196 ports. The third maps source and source+1 to dest[0] and the port after it, and
			// the last relays UDP to the echo socket.
			forward(true, forwarding("TCP", source + 5, source + 4, dest[0].getLocalPort()), forwarding("TCP", source + 5, source + 200, dest[0].getLocalPort()),
					forwarding("TCP", source, source + 1, dest[0].getLocalPort()), forwarding("UDP", udp, null, echo.getLocalPort()));
			for (int i = 0; i < 2; i++) {
				dest[i].setSoTimeout(5000);
				// A connection to each source port has to arrive at the matching destination port
				// within five seconds.
				new Socket(LOOPBACK, source + i).close();
				dest[i].accept().close();
			}
			// The echo socket receives ping from the relay's own upstream socket and sends it
			// straight back to that address, so the client gets the reply only if the relay
			// returns it.
			client.send(new DatagramPacket("ping".getBytes(), 4, LOOPBACK, udp));
			DatagramPacket packet = new DatagramPacket(new byte[100], 100);
			echo.setSoTimeout(5000);
			echo.receive(packet);
			echo.send(packet);
			client.setSoTimeout(5000);
			client.receive(packet);
			assertEquals("ping", new String(packet.getData(), 0, packet.getLength()));
		}
		// Binding source+5 shows neither bad rule took the port; after the tool is disabled,
		// binding source shows the stopped server has released its port.
		new ServerSocket(source + 5).close();
		forward(false);
		new ServerSocket(source).close();
	}

	@Test
	public void reverseProxiesPassRequestsAndRewrite() throws Exception {
		int plain = freePort(), preserving = freePort(), tunnelled = freePort(), decrypted = freePort();
		ReverseProxy preserve = reverse(preserving, "127.0.0.1", ORIGIN);
		preserve.setPreserveHostHeader(true);
		// The HTTPS origin listens on 443 because the reverse proxy treats only destination port
		// 443 as TLS.
		HttpsServer secure = HttpsServer.create(new InetSocketAddress(LOOPBACK, 443), 0);
		secure.setHttpsConfigurator(new HttpsConfigurator(ProxyServer.sslContext(true)));
		secure.createContext("/", x -> {
			x.sendResponseHeaders(200, 2);
			x.getResponseBody().write("ok".getBytes());
			x.close();
		});
		secure.start();
		// Pointing the external proxy at the program's own proxy port sends the reverse proxies'
		// upstream traffic through the main proxy, whose printed lines the test then waits for.
		ctx.getConfiguration().getExternalProxyConfiguration().setHost("127.0.0.1");
		ctx.getConfiguration().getExternalProxyConfiguration().setPort(PROXY);
		ctx.getConfiguration().getExternalProxyConfiguration().setEnabled(true);
		try {
			reverse(true, reverse(plain, "127.0.0.1", ORIGIN), preserve, reverse(tunnelled, "127.0.0.1", 443), reverse(decrypted, "localhost", 443));
			String body = new String(direct("http://127.0.0.1:" + plain + "/reverse").getInputStream().readAllBytes());
			assertTrue(body, body.contains("GET /reverse") && body.contains("Host=[127.0.0.1:" + ORIGIN + "]"));
			line("GET http://127.0.0.1:" + ORIGIN + "/reverse -> 200");
			// The origin redirects to the Host it received, which is the destination, and
			// rewriting points the Location back at the reverse proxy's port.
			assertEquals("http://127.0.0.1:" + plain + "/target", direct("http://127.0.0.1:" + plain + "/redirect").getHeaderField("Location"));
			// With preserveHostHeader set, the origin sees the Host the client sent, which names
			// the reverse proxy's port.
			assertTrue(new String(direct("http://127.0.0.1:" + preserving + "/").getInputStream().readAllBytes()).contains("Host=[127.0.0.1:" + preserving + "]"));
			for (int port : new int[] { tunnelled, decrypted })
				try (Socket socket = ProxyServer.sslContext(false).getSocketFactory().createSocket(LOOPBACK, port)) {
					socket.getOutputStream().write(("GET /tls" + port + " HTTP/1.1\r\nHost: x\r\nConnection: close\r\n\r\n").getBytes());
					assertTrue(new String(socket.getInputStream().readAllBytes()).endsWith("ok"));
				}
			// Only the localhost request shows up as a decrypted https line.
			line("GET https://localhost:443/tls" + decrypted + " -> 200");
		} finally {
			// Puts back the shared configuration so later tests see neither the external proxy nor
			// these rules.
			ctx.getConfiguration().getExternalProxyConfiguration().setEnabled(false);
			reverse(false);
			secure.stop(0);
		}
	}

	@Test
	public void throttlingPacesForwardedAndReverseProxiedTransfers() throws Exception {
		int forwarded = freePort(), reversed = freePort();
		long[] times = new long[4];
		// At 400000 bytes per second, pacing a 200000-byte body sleeps 200000 * 1000 / 400000 =
		// 500 ms in total.
		ctx.getConfiguration().getThrottlingConfiguration().setBandwidth(400000);
		// i is 0 with throttling on and 2 with it off, and j takes the forwarded port first and
		// then the reverse one, filling times[i + j].
		for (int i = 0; i < 4; i += 2) {
			ctx.getConfiguration().getThrottlingConfiguration().setEnabled(i == 0);
			// The rules are installed again in each round, after the throttling setting has
			// changed.
			forward(true, forwarding("TCP", forwarded, null, ORIGIN));
			reverse(true, reverse(reversed, "127.0.0.1", ORIGIN));
			for (int j = 0; j < 2; j++) {
				long t0 = System.nanoTime();
				assertEquals(200000, direct("http://127.0.0.1:" + (j == 0 ? forwarded : reversed) + "/big").getInputStream().readAllBytes().length);
				times[i + j] = System.nanoTime() - t0;
			}
		}
		forward(false);
		reverse(false);
		// Throttled transfers must take over 400 ms, a margin under the 500 ms of pacing, and more
		// than four times as long as the same transfers unthrottled.
		assertTrue(times[0] > 400_000_000L && times[1] > 400_000_000L);
		assertTrue(times[0] > 4 * times[2] && times[1] > 4 * times[3]);
	}

}
