/*
 * Test setup that starts the whole program once per JVM, the first time this class is used. The
 * static block starts plain and TLS origin servers on loopback ports and writes a configuration
 * with a free proxy port and TLS decryption for localhost. It then copies standard output into a
 * buffer and launches the main window with that configuration. The helpers send requests through
 * the proxy, return a status and body, find registered tools, and wait for the line printed for a
 * finished transaction.
 */
package com.xk72.charles;

import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;
import com.xk72.charles.gui.MainWindow;
import com.xk72.proxy.server.ProxyServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.io.PrintStream;
import java.net.HttpURLConnection;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ServerSocket;
import java.net.URL;
import java.nio.file.Files;
import java.util.zip.GZIPOutputStream;

import javax.net.ssl.HttpsURLConnection;

import static org.junit.Assert.fail;

// The program as it starts, with an origin server of the tests' own: http on ORIGIN, https on SECURE
public class Env {

	/**
	 * The program's shared context, through which tests reach tools, configuration and the proxy's
	 * handler.
	 */
	public static final CharlesContext ctx = CharlesContext.getInstance();
	public static final File CONFIG;
	/**
	 * freePort closes its probe socket again, so PROXY is free when chosen but not reserved.
	 */
	public static final int PROXY = freePort(), ORIGIN, SECURE;
	private static final ByteArrayOutputStream out = new ByteArrayOutputStream();

	static {
		try {
			HttpServer origin = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			HttpsServer secure = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
			// The TLS origin uses the proxy's own server key store.
			secure.setHttpsConfigurator(new HttpsConfigurator(ProxyServer.sslContext(true)));
			for (HttpServer server : new HttpServer[] { origin, secure }) {
				server.createContext("/", x -> {
					String path = x.getRequestURI().getPath();
					// /big answers with 200000 zero bytes, which the throttling test times. Any
					// other path echoes its method, URI and request headers, so tests can see what
					// reached the origin.
					byte[] body = path.startsWith("/big") ? new byte[200000]
							: ("<a href=\"movie.swf\"> " + x.getRequestMethod() + " " + x.getRequestURI() + " " + x.getRequestHeaders().entrySet()).getBytes();
					x.getResponseHeaders().add("Content-Type", "text/html");
					x.getResponseHeaders().add("ETag", "\"e\"");
					x.getResponseHeaders().add("Expires", "Thu, 01 Jan 2037 00:00:00 GMT");
					// A path ending in .gz gets the same body gzipped, with Content-Encoding set
					// to match.
					if (path.endsWith(".gz")) {
						ByteArrayOutputStream gz = new ByteArrayOutputStream();
						try (OutputStream o = new GZIPOutputStream(gz)) {
							o.write(body);
						}
						body = gz.toByteArray();
						x.getResponseHeaders().add("Content-Encoding", "gzip");
					}
					// /redirect answers 302, pointing to /target on whatever Host the request
					// carried; the reverse proxy test checks how this gets rewritten.
					if (path.equals("/redirect")) x.getResponseHeaders().add("Location", "http://" + x.getRequestHeaders().getFirst("Host") + "/target");
					x.sendResponseHeaders(path.equals("/redirect") ? 302 : 200, body.length);
					x.getResponseBody().write(body);
					x.close();
				});
				server.start();
			}
			ORIGIN = origin.getAddress().getPort();
			SECURE = secure.getAddress().getPort();
			CONFIG = File.createTempFile("proxy-config", ".xml");
			Files.writeString(CONFIG.toPath(), "<java><object class=\"com.xk72.charles.config.CharlesConfiguration\"><void property=\"proxyConfiguration\">"
					+ "<void property=\"port\"><int>" + PROXY + "</int></void><void property=\"decryptSSL\"><boolean>true</boolean></void>"
					+ "<void property=\"SSLLocations\"><void property=\"locationPatterns\"><void method=\"add\"><object class=\"com.xk72.net.LocationPattern\">"
					+ "<void property=\"location\"><object class=\"com.xk72.net.Location\"><string>localhost:*</string></object></void></object></void>"
					+ "</void></void></void></object></java>");
			PrintStream stdout = System.out;
			// Each printed byte goes both to the buffer that line reads and to the real output,
			// with autoflush on.
			System.setOut(new PrintStream(new OutputStream() {
				public void write(int b) {
					out.write(b);
					stdout.write(b);
				}
			}, true));
			MainWindow.main(new String[] { CONFIG.getPath() });
		} catch (Exception e) {
			throw new ExceptionInInitializerError(e);
		}
	}

	public static int freePort() {
		try (ServerSocket socket = new ServerSocket(0)) {
			return socket.getLocalPort();
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Returns the first registered tool of the given type; findFirst().get() throws if there is
	 * none.
	 */
	public static <T> T tool(Class<T> type) {
		return type.cast(ctx.getTools().stream().filter(type::isInstance).findFirst().get());
	}

	// A request through the proxy; https is decrypted for localhost only
	public static HttpURLConnection open(String url, String... headers) throws IOException {
		// Every request goes through the proxy on loopback.
		HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection(new Proxy(Proxy.Type.HTTP, new InetSocketAddress("127.0.0.1", PROXY)));
		if (c instanceof HttpsURLConnection) {
			((HttpsURLConnection) c).setSSLSocketFactory(ProxyServer.sslContext(false).getSocketFactory());
			((HttpsURLConnection) c).setHostnameVerifier((h, s) -> true);
		}
		// A ten-second read timeout makes a stuck proxy fail the test instead of hanging it.
		c.setReadTimeout(10000);
		// headers are name and value pairs, for example "Connection", "close".
		for (int i = 0; i < headers.length; i += 2)
			c.setRequestProperty(headers[i], headers[i + 1]);
		return c;
	}

	public static String get(String url, String... headers) throws IOException {
		HttpURLConnection c = open(url, headers);
		// Statuses of 400 and up carry their body on the error stream, so a denied request reads
		// as "403 denied".
		return c.getResponseCode() + " " + new String((c.getResponseCode() < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes());
	}

	// The line the program printed for a finished transaction
	public static String line(String start) throws InterruptedException {
		// Polls up to 100 times, 50 ms apart, which is about five seconds.
		for (int i = 0; i < 100; i++, Thread.sleep(50))
			// Only whole lines: the line being printed may still miss its notes
			for (String line : out.toString().replaceAll("[^\n]*\\z", "").split("\n"))
				if (line.startsWith(start)) return line;
		// fail always throws, so the return is never reached.
		fail("no line " + start);
		return null;
	}

}
