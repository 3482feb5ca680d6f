/*
 * Proxy listener for MirrorTool that writes response bodies to disk. update sets the target
 * directory from the tool's configuration. For each response with status 200 that the tool
 * matches, it asks for a decoded body when the headers arrive, then writes the body bytes it
 * receives to a file under that directory.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.transaction.summary.SummaryUtils;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.logging.Level;

// Saves the decoded body of each matching 200 response as savePath/host/path
final class MirrorFilter extends ProxyAdapter implements CharlesToolFilter {

	private final MirrorTool tool;
	private File savePath;

	MirrorFilter(MirrorTool tool) {
		this.tool = tool;
	}

	public void update(Configuration configuration) {
		// Called whenever the tool is applied, so a changed save path holds for later responses.
		savePath = new File(((MirrorTool.MirrorConfiguration) configuration).getSavePath());
	}

	public void receivedResponseHeader(ProxyEvent event) {
		// Only 200 responses the tool matches ask for a decoded body; the rest pass through
		// unchanged.
		if (event.getStatus() == 200 && tool.matches(event)) event.setWantResponseBodyDecoded();
	}

	public void receivingResponseBody(ProxyEvent event, byte[] buffer, int size) {
		// The status and match test is repeated because this callback runs for every response.
		if (event.getStatus() != 200 || !tool.matches(event)) return;
		// A path ending in a slash gets index.html; e.g. host h and path /docs/ give
		// savePath/h/docs/index.html, and %20 in a path becomes a space.
		File file = new File(new File(savePath, event.getHost()), SummaryUtils.toLocalPath(event.getPath() + (event.getPath().endsWith("/") ? "index.html" : "")));
		// Missing directories are made first; mkdirs only returns false on failure, which then
		// shows when the file is opened.
		file.getParentFile().mkdirs();
		try (FileOutputStream out = new FileOutputStream(file)) {
			out.write(buffer, 0, size);
		} catch (IOException e) {
			// A write failure is logged and the response goes on unchanged.
			MirrorTool.LOGGER.log(Level.WARNING, "Mirror: failed to save " + file, e);
		}
	}

	public int getOrder() {
		// Uses the order value MirrorTool sets for its filter.
		return MirrorTool.defaultOrder;
	}

}
