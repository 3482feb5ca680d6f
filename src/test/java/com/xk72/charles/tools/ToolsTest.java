/*
 * Exercises each filter tool end to end through the proxy: a test enables a tool, sends requests,
 * and checks response text, headers, the saved config file or the note logged for a request. Tests
 * that configure a tool first disable it, change its configuration, then enable it, so update()
 * runs on the finished settings. After every test each AbstractFilterTool is disabled, so no tool
 * stays active into the next test.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.settings.SettingsException;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationPattern;

import java.io.File;
import java.io.IOException;
import java.net.HttpURLConnection;
import java.nio.file.Files;

import org.junit.After;
import org.junit.Test;

import static com.xk72.charles.Env.*;
import static org.junit.Assert.*;

public class ToolsTest {

	private static final String URL = "http://127.0.0.1:" + ORIGIN;

	/**
	 * Works only for tools whose configuration is an EnabledToolConfiguration; the unchecked
	 * return lets callers assign the concrete configuration type, and a mismatch fails at that
	 * assignment.
	 */
	@SuppressWarnings("unchecked")
	private static <C> C enable(Class<? extends AbstractTool> type, boolean enabled) {
		AbstractTool tool = tool(type);
		EnabledToolConfiguration configuration = (EnabledToolConfiguration) tool.getConfiguration();
		configuration.setToolEnabled(enabled);
		tool.update();
		return (C) configuration;
	}

	@After
	public void disableTools() {
		for (AbstractTool tool : ctx.getTools())
			if (tool instanceof AbstractFilterTool) enable(tool.getClass(), false);
	}

	@Test
	public void clientProcessNotesTheClient() throws Exception {
		enable(ClientProcessTool.class, true);
		get(URL + "/client");
		// The logged line for the request ends with the client process note.
		assertTrue(line("GET " + URL + "/client").endsWith("[Client Process: java]"));
	}

	@Test
	public void dnsSpoofingSendsHostToAddress() throws Exception {
		DNSSpoofingTool.DNSSpoofingConfiguration configuration = enable(DNSSpoofingTool.class, false);
		// One name maps to loopback, the other to a host under .invalid, which never resolves, so
		// the proxy must answer 502.
		for (String[] spoof : new String[][] { { "spoofed.test", "127.0.0.1" }, { "bad.test", "no-such-host.invalid" } }) {
			DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof s = new DNSSpoofingTool.DNSSpoofingConfiguration.DNSSpoof();
			s.setName(spoof[0]);
			s.setAddress(spoof[1]);
			configuration.getSpoofs().add(s);
		}
		enable(DNSSpoofingTool.class, true);
		assertTrue(get("http://spoofed.test:" + ORIGIN + "/spoofed").contains("GET /spoofed"));
		assertTrue(get("http://bad.test:" + ORIGIN + "/").startsWith("502 "));
	}

	@Test
	public void mapLocalServesFilesAndNotesMisses() throws Exception {
		File dir = Files.createTempDirectory("map").toFile(), file = new File(dir, "Page.html");
		Files.writeString(file.toPath(), "local page");
		MapLocalTool.MapLocalConfiguration configuration = enable(MapLocalTool.class, false);
		configuration.getMappings().add(new MapLocalTool.MapLocalConfiguration.MapLocalMapping(new Location("*/file"), file.getPath()));
		configuration.getMappings().add(new MapLocalTool.MapLocalConfiguration.MapLocalMapping(new Location("*/dir/*"), dir.getPath()));
		enable(MapLocalTool.class, true);
		assertEquals("200 local page", get(URL + "/file"));
		assertEquals("200 local page", get(URL + "/dir/Page.html"));
		// The same mapping also applies to HTTPS requests on SECURE.
		assertEquals("200 local page", get("https://localhost:" + SECURE + "/dir/Page.html"));
		// A missing file and an encoded parent-directory step naming the config file are both
		// treated as misses: a 200 listing page starting with "<a" plus a note on the request
		// line.
		for (String miss : new String[] { "/dir/missing.html", "/dir/..%2F" + CONFIG.getName() }) {
			assertTrue(get(URL + miss).startsWith("200 <a"));
			assertTrue(line("GET " + URL + miss).contains("[Map Local: requested file doesn't exist"));
		}
	}

	@Test
	public void mapLocalMappingFromTransactionIsAppliedAndSaved() throws Exception {
		File file = File.createTempFile("mapped", ".txt");
		Files.writeString(file.toPath(), "mapped");
		// A mapping handed to the listener takes effect at once and is persisted to CONFIG without
		// enabling the tool here.
		tool(MapLocalTool.class).createMappingListener().handle(new MapLocalTool.MapLocalConfiguration.MapLocalMapping(new Location(URL + "/mapped"), file.getPath()));
		assertEquals("200 mapped", get(URL + "/mapped"));
		assertTrue(Files.readString(CONFIG.toPath()).contains(file.getPath()));
	}

	@Test
	public void mirrorSavesDecodedBodies() throws Exception {
		File dir = Files.createTempDirectory("mirror").toFile();
		MirrorTool.MirrorConfiguration configuration = enable(MirrorTool.class, false);
		configuration.setSavePath(dir.getPath());
		enable(MirrorTool.class, true);
		get(URL + "/mirror/page.gz");
		get(URL + "/mirror/");
		// Files are stored under host and path; the saved .gz body contains the echoed request
		// text, showing it was written decoded.
		assertTrue(Files.readString(new File(dir, "127.0.0.1/mirror/page.gz").toPath()).contains("GET /mirror/page.gz"));
		// A directory URL is saved as index.html.
		assertTrue(new File(dir, "127.0.0.1/mirror/index.html").isFile());
	}

	@Test
	public void mirrorPanelRefusesBadSavePaths() throws Exception {
		MirrorTool.MirrorConfiguration configuration = enable(MirrorTool.class, false);
		// The flag is set without update(), so only the panel's validation sees the tool as
		// enabled.
		configuration.setToolEnabled(true);
		// Empty, nonexistent, and an existing plain file: each must make preSave throw, and
		// fail(path) names the path that was accepted.
		for (String path : new String[] { "", "/no/such/dir", CONFIG.getPath() }) {
			configuration.setSavePath(path);
			try {
				tool(MirrorTool.class).getSettingsPanel().preSave();
				fail(path);
			} catch (SettingsException e) {
			}
		}
	}

	@Test
	public void noCachingStripsCaching() throws Exception {
		enable(NoCachingTool.class, true);
		// These conditional headers would let the origin skip the body; the echoed request body
		// shows whether they were forwarded.
		HttpURLConnection c = open(URL + "/nocache", "If-None-Match", "\"e\"", "If-Modified-Since", "Thu, 01 Jan 2037 00:00:00 GMT");
		String body = new String(c.getInputStream().readAllBytes()).toLowerCase();
		assertFalse(body.contains("if-none-match") || body.contains("if-modified-since"));
		assertTrue(body.contains("pragma=[no-cache]"));
		// Caching response headers are removed and Cache-Control is forced to no-cache.
		assertNull(c.getHeaderField("ETag"));
		assertNull(c.getHeaderField("Expires"));
		assertEquals("no-cache", c.getHeaderField("Cache-Control"));
	}

	@Test
	public void refererEnhancementAddsPageAsReferer() throws Exception {
		enable(RefererEnhancementTool.class, true);
		get(URL + "/page.html");
		// The second request carries the earlier page as its Referer.
		assertTrue(get(URL + "/movie.swf").contains("Referer=[" + URL + "/page.html]"));
	}

	@Test(expected = IOException.class)
	public void whitelistBlocksOtherLocations() throws Exception {
		WhitelistTool.WhitelistConfiguration configuration = enable(WhitelistTool.class, false);
		LocationPattern listed = new LocationPattern();
		listed.setLocation(new Location("*/listed"));
		configuration.getLocations().getLocationPatterns().add(listed);
		// Action 1 answers unlisted locations with 403.
		configuration.setAction(1);
		enable(WhitelistTool.class, true);
		assertTrue(get(URL + "/listed").startsWith("200 "));
		assertTrue(get(URL + "/other").startsWith("403 "));
		// Action 0 drops the connection instead, so get throws the IOException the test expects;
		// the change applies without update().
		configuration.setAction(0);
		get(URL + "/dropped");
	}

}
