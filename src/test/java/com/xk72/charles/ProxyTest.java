/*
 * End-to-end tests of the proxy started by Env. A listener added when the class loads records each
 * request's event text, keeps the events for /alive, and throws for /deny and /abort. That lets
 * the tests check what listeners saw and how the proxy answers each refusal. The remaining tests
 * cover keep-alive with a shared resolver, tunnelling versus decrypting a CONNECT, and wildcard
 * matching of locations.
 */
package com.xk72.charles;

import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;
import com.xk72.net.LocationPattern;
import com.xk72.proxy.CachedResolver;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;

import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.junit.Test;

import static com.xk72.charles.Env.*;
import static org.junit.Assert.*;

public class ProxyTest {

	// Records requests, keeps those for /alive, and refuses /deny and /abort
	private static final List<String> events = new CopyOnWriteArrayList<>();
	private static final List<ProxyEvent> alive = new CopyOnWriteArrayList<>();

	static {
		// The listener fires at receivedRequestHeader, after any rewriting and before the request
		// goes upstream, so an exception thrown here stops the request.
		ctx.getProxyManager().getHandler().add(new ProxyAdapter() {
			public void receivedRequestHeader(ProxyEvent event) {
				events.add(event.toString());
				// String.valueOf keeps a null path from failing these comparisons.
				if (String.valueOf(event.getPath()).equals("/alive")) alive.add(event);
				if (String.valueOf(event.getPath()).equals("/deny")) throw new ProxyDenyException("denied");
				if (String.valueOf(event.getPath()).equals("/abort")) throw new ProxyAbortException("aborted");
			}

			public int getOrder() {
				return 0;
			}
		});
	}

	@Test
	public void proxiesAndPrintsTransactions() throws Exception {
		assertTrue(get("http://127.0.0.1:" + ORIGIN + "/job1").startsWith("200 <a href=\"movie.swf\"> GET /job1"));
		// Waiting for the printed line shows the transaction completed and was reported.
		line("GET http://127.0.0.1:" + ORIGIN + "/job1 -> 200");
	}

	@Test
	public void keepsClientConnectionAliveWithOneResolver() throws Exception {
		try (Socket socket = new Socket("127.0.0.1", PROXY)) {
			// Two requests go out in one write: the first keeps the connection alive and the
			// second asks to close it, so readAllBytes returns once the proxy closes.
			String request = "GET http://localhost:" + ORIGIN + "/alive HTTP/1.1\r\n\r\n";
			socket.getOutputStream().write((request + request.replace("\r\n\r\n", "\r\nConnection: close\r\n\r\n")).getBytes());
			// Splitting two responses on their status line gives three pieces.
			assertEquals(3, new String(socket.getInputStream().readAllBytes()).split("HTTP/1.1 200").length);
		}
		// Both requests arrived on one connection, so they share one channel, and its resolver has
		// an address cached.
		assertSame(alive.get(0).getInterruptableChannel(), alive.get(1).getInterruptableChannel());
		assertNotNull(((CachedResolver) alive.get(0).getInterruptableChannel().getResolver()).getAddress());
	}

	@Test
	public void tunnelsOrDecryptsConnect() throws Exception {
		assertTrue(get("https://127.0.0.1:" + SECURE + "/tunnel").contains("GET /tunnel"));
		assertTrue(get("https://localhost:" + SECURE + "/decrypted").contains("GET /decrypted"));
		assertTrue(events.contains("CONNECT https://127.0.0.1:" + SECURE));
		// The tunnelled CONNECT was recorded, but the request inside it never reached the
		// listener.
		assertFalse(events.toString().contains("/tunnel"));
		assertTrue(events.contains("GET https://localhost:" + SECURE + "/decrypted"));
	}

	@Test
	public void deniesAbortsAndFailsWithTheirAnswers() throws Exception {
		// A denial comes back as 403, with the exception message as the body.
		assertEquals("403 denied", get("http://127.0.0.1:" + ORIGIN + "/deny"));
		try (Socket socket = new Socket("127.0.0.1", PROXY)) {
			socket.getOutputStream().write(("GET http://127.0.0.1:" + ORIGIN + "/abort HTTP/1.1\r\n\r\n").getBytes());
			// An abort closes the connection without writing anything, so the first read returns
			// end of stream.
			assertEquals(-1, socket.getInputStream().read());
		}
		// The name cannot be resolved, so the upstream connection fails and the proxy answers 502.
		assertTrue(get("http://no-such-host.invalid/").startsWith("502 "));
	}

	@Test
	public void matchesLocationsWithWildcards() {
		Location url = new Location("https://www.example.com:443/static/a.js?v=1");
		// * stands for any run of characters and ? inside the host for one character. Parts a
		// pattern leaves out match anything.
		for (String pattern : new String[] { "*.example.com", "https://*", "*.exam?le.com:443/static/*", "*:*/*a.js?v=*" })
			assertTrue(pattern, new Location(pattern).matches(url));
		for (String pattern : new String[] { "http://*", "example.com", "*:80", "*/static", "*?v=2" })
			assertFalse(pattern, new Location(pattern).matches(url));
		assertEquals("https://www.example.com:443/static/a.js?v=1", url.toString());
		LocationPattern disabled = new LocationPattern();
		disabled.setLocation(url);
		disabled.setEnabled(false);
		// A disabled pattern matches nothing, even the exact location it holds.
		assertFalse(LocationMatcher.matches(url, List.of(disabled)));
		assertEquals("js/a.js", LocationMatcher.remainingPath(new Location("*/static/*"), true, "/static/js/a.js"));
		assertNull(LocationMatcher.remainingPath(new Location("*/static/"), true, "/static/"));
		assertNull(LocationMatcher.remainingPath(new Location("*/static/*"), true, "/other/a"));
	}

}
