/*
 * An HTTP proxy built on BaseServer. serve reads requests from one client connection in turn,
 * fills a ProxyEvent and fires each listener stage through the shared ProxyHandler. It then either
 * tunnels a CONNECT or sends the request upstream with transact and relays the buffered reply.
 * tunnel chooses between terminating TLS locally, which feeds the decrypted stream back into
 * serve, and copying raw bytes in both directions. connect opens the upstream socket, and copy and
 * pace apply the throttle to every transfer.
 */
package com.xk72.proxy.server;

import com.xk72.charles.ProxyManager;
import com.xk72.charles.config.ExternalProxyConfiguration;
import com.xk72.charles.config.ThrottlingConfiguration;
import com.xk72.charles.lib.ProtocolUtils;
import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationPattern;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;
import com.xk72.proxy.ProxyHandler;
import com.xk72.proxy.base.BaseServer;
import com.xk72.proxy.http.InterruptableChannel;
import com.xk72.throttle.ThrottleProvider;
import com.xk72.util.ThreadUtils;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.Socket;
import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.Collection;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.zip.GZIPInputStream;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import javax.net.ssl.X509TrustManager;

import static java.nio.charset.StandardCharsets.ISO_8859_1;

// An HTTP proxy: requests from clients kept alive, each sent upstream as HTTP/1.0; CONNECT tunnelled or decrypted
public class ProxyServer extends BaseServer {

	/**
	 * One password opens both the PKCS12 store and the key inside it.
	 */
	private static final char[] PASSWORD = "proxykey".toCharArray();

	/**
	 * serve and forward call this without a null check, so it has to be set before the server
	 * starts.
	 */
	protected ProxyHandler handler;
	private ProxyManager proxyManager;
	/**
	 * throttling decides whether copy applies the latency delay and whether pace sleeps for each
	 * chunk of bytes.
	 */
	private boolean throttling, decryptSSL;
	private ThrottleProvider throttleProvider;
	private ThrottlingConfiguration throttlingConfiguration;
	private ExternalProxyConfiguration externalProxy;
	/**
	 * A copy-on-write list, so tunnel can match against it while other threads add or remove
	 * patterns.
	 */
	private final List<LocationPattern> sslLocations = new CopyOnWriteArrayList<>();

	public void setProxyManager(ProxyManager proxyManager) {
		this.proxyManager = proxyManager;
	}

	public void setHandler(ProxyHandler handler) {
		this.handler = handler;
	}

	public void setThrottling(boolean throttling) {
		this.throttling = throttling;
	}

	public void setThrottleProvider(ThrottleProvider throttleProvider) {
		this.throttleProvider = throttleProvider;
	}

	public void setThrottlingConfiguration(ThrottlingConfiguration throttlingConfiguration) {
		this.throttlingConfiguration = throttlingConfiguration;
	}

	public void setDecryptSSL(boolean decryptSSL) {
		this.decryptSSL = decryptSSL;
	}

	public void addSSLLocations(Collection<? extends LocationPattern> locations) {
		sslLocations.addAll(locations);
	}

	public void removeSSLLocations(Collection<? extends LocationPattern> locations) {
		sslLocations.removeAll(locations);
	}

	public void setExternalProxy(ExternalProxyConfiguration externalProxy) {
		this.externalProxy = externalProxy;
	}

	protected void handle(Socket client) throws Exception {
		// A null host means every request names its own target. The one channel created here is
		// shared by all requests on this connection, and with it a single resolver.
		serve(client, new BufferedInputStream(client.getInputStream()), new InterruptableChannel(), null, null, 0);
	}

	// Answers the client's requests in turn; without a host they are proxy requests that name their target
	protected void serve(Socket client, InputStream in, InterruptableChannel channel, String protocol, String host, int port) throws Exception {
		OutputStream out = client.getOutputStream();
		// The loop stops at end of stream, or at a blank line where a request line was expected.
		for (String line; (line = Fields.readLine(in)) != null && !line.isEmpty();) {
			String[] request = line.split(" ");
			String target = request[1];
			ProxyEvent event = new ProxyEvent(client.getRemoteSocketAddress(), client.getLocalSocketAddress(), channel, request[0]);
			// Reading the headers here leaves the stream at the body, or at the next request line.
			event.getRequestHeader().read(in);
			// Only an HTTP/1.1 request line without Connection: close keeps the loop running; an
			// HTTP/1.0 client gets one request per connection.
			boolean keepAlive = line.endsWith("1.1") && !"close".equalsIgnoreCase(event.getRequestHeader().get("Connection"));
			try {
				// A fixed host, from a reverse proxy or decrypted TLS, replaces the target, which
				// is then already a path.
				if (host != null) event.setTarget(protocol, host + ":" + port);
				else if (request[0].equals("CONNECT")) event.setTarget("https", target);
				else {
					int i = target.indexOf("://") + 3, j = target.indexOf('/', i);
					event.setTarget(target.substring(0, i - 3), target.substring(i, j < 0 ? target.length() : j));
					target = j < 0 ? "/" : target.substring(j);
				}
				handler.fire(l -> l.receivedRequestAddress(event));
				// Only a CONNECT sent to the proxy itself is answered here; with a fixed host, a
				// CONNECT is passed upstream like any other method.
				if (host == null && request[0].equals("CONNECT")) {
					// Listeners see the CONNECT before the 200 is written, so one that throws
					// ProxyDenyException makes the client get a 403 instead.
					handler.fire(l -> l.transactionConnect(event));
					handler.fire(l -> l.receivedRequestHeader(event));
					event.setStatus(200);
					out.write("HTTP/1.1 200 Connection established\r\n\r\n".getBytes(ISO_8859_1));
					tunnel(client, in, event);
					// The connection now belongs to the tunnel, so no more requests are read from
					// it; the finally block still completes this event.
					return;
				}
				event.setPath(target);
				handler.fire(l -> l.receivedRequestURL(event));
				// rewrite runs between receivedRequestURL and receivedRequestHeader, so listeners
				// at the header stage already see the Host the request will carry.
				rewrite(event, false);
				handler.fire(l -> l.receivedRequestHeader(event));
				transact(event, in, out);
				if (!keepAlive) return;
			} catch (ProxyAbortException e) {
				// An abort writes nothing and returns, so BaseServer closes the connection and the
				// client reads end of stream.
				return;
			} catch (Exception e) {
				// A denial becomes 403 and any other failure, such as a host that does not
				// resolve, becomes 502. The message is the body: "denied" gives 6 bytes, and a
				// null message becomes the text null.
				int status = e instanceof ProxyDenyException ? 403 : 502;
				byte[] body = String.valueOf(e.getMessage()).getBytes(ISO_8859_1);
				event.setStatus(status);
				// Connection: close matches the return below, which ends the connection after any
				// error.
				out.write(("HTTP/1.1 " + status + (status == 403 ? " Forbidden" : " Bad Gateway") + "\r\nContent-Type: text/plain\r\nContent-Length: "
						+ body.length + "\r\nConnection: close\r\n\r\n").getBytes(ISO_8859_1));
				out.write(body);
				return;
			} finally {
				// Fires exactly once for each request, however the try ends, including the CONNECT
				// return.
				handler.fire(l -> l.transactionComplete(event));
			}
		}
	}

	/**
	 * Each request gets a fresh upstream connection and goes out as HTTP/1.0. The reply is read
	 * completely and resent with its exact length, so the client connection can stay open for the
	 * next request.
	 */
	private void transact(ProxyEvent event, InputStream in, OutputStream out) throws Exception {
		Fields request = event.getRequestHeader(), response = event.getResponseHeader();
		String length = request.get("Content-Length");
		// Without Content-Length the request body is taken as empty.
		byte[] body = in.readNBytes(length == null ? 0 : Integer.parseInt(length));
		// The client's connection headers are dropped. Connection: close together with HTTP/1.0
		// asks the origin to end its reply by closing, which readAllBytes below depends on when no
		// length is given.
		request.remove("Connection", "Proxy-Connection", "Keep-Alive");
		request.addField("Connection", "close");
		try (Socket upstream = connect(event, false)) {
			// Only plain http sent through the external proxy needs the absolute URL; https
			// through that proxy uses a CONNECT, so only the path is sent.
			boolean absolute = via(event) != null && !ProtocolUtils.isSecure(event.getProtocol());
			OutputStream o = upstream.getOutputStream();
			o.write((event.getMethod() + " " + (absolute ? event.toURL() : event.getPath() + (event.getQuery() != null ? "?" + event.getQuery() : ""))
					+ " HTTP/1.0\r\n" + request).getBytes(ISO_8859_1));
			o.write(body);
			o.flush();
			InputStream i = new BufferedInputStream(upstream.getInputStream());
			String status = Fields.readLine(i);
			// "HTTP/1.1 302 Found" becomes "302 Found", and its first three characters give status
			// 302; the text after them is passed to the client unchanged.
			status = status.substring(status.indexOf(' ') + 1);
			event.setStatus(Integer.parseInt(status.substring(0, 3)));
			response.read(i);
			handler.fire(l -> l.receivedResponseHeader(event));
			length = response.get("Content-Length");
			// Without Content-Length the body runs until the upstream connection closes.
			byte[] content = length == null ? i.readAllBytes() : i.readNBytes(Integer.parseInt(length));
			// Gzip is decoded only when the event asks for a decoded body. Dropping
			// Content-Encoding keeps the client from decoding the bytes a second time.
			if (event.isWantResponseBodyDecoded() && "gzip".equalsIgnoreCase(response.get("Content-Encoding"))) {
				content = new GZIPInputStream(new ByteArrayInputStream(content)).readAllBytes();
				response.remove("Content-Encoding");
			}
			// A final copy is needed so the listener lambda can capture the body.
			byte[] decoded = content;
			// Listeners get the whole body in one call, and an empty body is not reported.
			if (decoded.length > 0) handler.fire(l -> l.receivingResponseBody(event, decoded, decoded.length));
			rewrite(event, true);
			// The upstream framing is replaced by the real length of the bytes actually sent;
			// after gzip decoding this differs from the upstream length.
			response.remove("Connection", "Keep-Alive", "Transfer-Encoding", "Content-Length");
			response.addField("Content-Length", String.valueOf(decoded.length));
			// The upstream status code and text are kept, but the version the client sees is
			// HTTP/1.1.
			out.write(("HTTP/1.1 " + status + "\r\n" + response).getBytes(ISO_8859_1));
			copy(new ByteArrayInputStream(decoded), out);
		}
	}

	/**
	 * A hook that does nothing here. It is called with response false before the request headers
	 * are announced, and with true once the reply headers and body have been read.
	 */
	protected void rewrite(ProxyEvent event, boolean response) {
	}

	// A TLS connection from the client: decrypted and served as https where allowed, else tunnelled
	protected void tunnel(Socket client, InputStream in, ProxyEvent event) throws Exception {
		// Decryption needs both the switch and a location pattern that matches the CONNECT target.
		if (decryptSSL && LocationMatcher.matches(event.toLocation(), sslLocations)) {
			// Passing null for bytes already consumed relies on the client waiting for the 200
			// before it starts TLS, so nothing is left in the buffered stream.
			Socket socket = sslContext(true).getSocketFactory().createSocket(client, null, true);
			// Requests inside the TLS session are served as https to the CONNECT host and port,
			// reusing the outer channel and its resolver.
			serve(socket, new BufferedInputStream(socket.getInputStream()), event.getInterruptableChannel(), "https", event.getHost(), event.getPort());
		} else try (Socket upstream = connect(event, true)) {
			// Upstream-to-client copying runs on its own thread while this thread copies
			// client-to-upstream.
			Thread back = ThreadUtils.start(() -> {
				try {
					// Reading stops when either side closes, and the half-close then passes the
					// end of stream on to the client.
					copy(upstream.getInputStream(), client.getOutputStream());
					client.shutdownOutput();
				} catch (IOException e) {
				}
			});
			try {
				// This copies from in rather than from the raw socket stream, so bytes serve has
				// already buffered are sent on too.
				copy(in, upstream.getOutputStream());
				upstream.shutdownOutput();
			} catch (IOException e) {
			}
			// Waits for the reply direction to finish before try-with-resources closes upstream.
			back.join();
		}
	}

	// To the event's remote address if set, else through the external proxy or to the resolved host
	protected Socket connect(ProxyEvent event, boolean tunnel) throws IOException {
		ExternalProxyConfiguration proxy = via(event);
		boolean secure = ProtocolUtils.isSecure(event.getProtocol());
		// The socket goes to the external proxy if there is one. Otherwise it goes to a preset
		// remote address and port, or failing those, to the resolved host and the event's port.
		Socket socket = proxy != null ? new Socket(proxy.getHost(), proxy.getPort())
				: new Socket(event.getRemoteAddress() != null ? event.getRemoteAddress() : event.getInterruptableChannel().getResolver().resolve(event.getHost()),
						event.getRemotePort() > 0 ? event.getRemotePort() : event.getPort());
		// Through the external proxy, a secure target first needs a CONNECT; the reply's status
		// line and headers are read and discarded.
		if (proxy != null && secure) {
			socket.getOutputStream().write(("CONNECT " + event.getHost() + ":" + event.getPort() + " HTTP/1.1\r\n\r\n").getBytes(ISO_8859_1));
			Fields.readLine(socket.getInputStream());
			new Fields().read(socket.getInputStream());
		}
		// Upstream TLS is used only when the proxy itself talks to an https origin; in a tunnel
		// the client's TLS bytes pass through unchanged.
		return secure && !tunnel ? sslContext(false).getSocketFactory().createSocket(socket, event.getHost(), event.getPort(), true) : socket;
	}

	private ExternalProxyConfiguration via(ProxyEvent event) {
		// An event with a preset remote address never uses the external proxy, and transact then
		// sends a path instead of an absolute URL.
		return event.getRemoteAddress() == null ? externalProxy : null;
	}

	protected void copy(InputStream in, OutputStream out) throws IOException {
		// The latency delay happens once per copy call, before any bytes move; pacing then sleeps
		// for each chunk.
		if (throttling) throttleProvider.delay(throttlingConfiguration);
		byte[] buffer = new byte[8192];
		for (int n; (n = in.read(buffer)) > 0;) {
			pace(n);
			out.write(buffer, 0, n);
			// Flushing after every chunk sends relayed data on at once instead of holding it in
			// buffers.
			out.flush();
		}
	}

	protected void pace(int bytes) {
		if (throttling) throttleProvider.pace(throttlingConfiguration, bytes);
	}

	// The server side uses the key store shipped beside this class; the client side trusts any certificate
	public static SSLContext sslContext(boolean server) throws IOException {
		// Every call builds a new context, and failures from the security APIs are rethrown as
		// IOException.
		try {
			SSLContext context = SSLContext.getInstance("TLS");
			if (server) {
				KeyStore keyStore = KeyStore.getInstance("PKCS12");
				keyStore.load(ProxyServer.class.getResourceAsStream("proxy.p12"), PASSWORD);
				KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
				keys.init(keyStore, PASSWORD);
				context.init(keys.getKeyManagers(), null, null);
			} else context.init(null, new TrustManager[] { new X509TrustManager() {
				public void checkClientTrusted(X509Certificate[] chain, String type) {
				}

				public void checkServerTrusted(X509Certificate[] chain, String type) {
				}

				public X509Certificate[] getAcceptedIssuers() {
					return new X509Certificate[0];
				}
			} }, null);
			return context;
		} catch (GeneralSecurityException e) {
			throw new IOException(e);
		}
	}

}
