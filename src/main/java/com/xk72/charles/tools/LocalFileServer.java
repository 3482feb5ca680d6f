/*
 * Serves a single local file once over HTTP/1.0. The constructor opens a server socket, getPort
 * tells a caller where to connect, and run blocks until one client connects, skips its request,
 * sends the file and closes both sockets.
 */
package com.xk72.charles.tools;

import com.xk72.proxy.Fields;

import java.io.File;
import java.io.IOException;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URLConnection;
import java.nio.file.Files;
import java.util.logging.Level;
import java.util.logging.Logger;

// Answers one HTTP request on a loopback port with the file
public class LocalFileServer implements Runnable {

	private static final Logger LOGGER = Logger.getLogger("com.xk72.charles.tools.LocalFileServer");

	private final File file;
	private final ServerSocket socket;

	public LocalFileServer(File file) throws IOException {
		// Port 0 lets the system pick a free port, the backlog is 1 because only one connection is
		// served, and getByName(null) gives the loopback address, so only local clients can
		// connect.
		this(file, new ServerSocket(0, 1, InetAddress.getByName(null)));
	}

	protected LocalFileServer(File file, ServerSocket socket) {
		this.file = file;
		this.socket = socket;
	}

	public int getPort() {
		return socket.getLocalPort();
	}

	public void run() {
		// Both sockets close after this one exchange, so run does its work once and later
		// connections are refused.
		try (ServerSocket server = socket; Socket client = server.accept()) {
			// The request line and headers are read and dropped; whatever path was asked for, the
			// same file is sent.
			Fields.readLine(client.getInputStream());
			new Fields().read(client.getInputStream());
			// The whole file is read into memory before any byte is sent.
			byte[] content = Files.readAllBytes(file.toPath());
			// Guessed from the file name's extension, with application/octet-stream when unknown;
			// e.g. page.html gives text/html.
			String type = URLConnection.guessContentTypeFromName(file.getName());
			OutputStream out = client.getOutputStream();
			// Content-Length is the file's byte count; HTTP/1.0 and the closing socket also mark
			// the end of the body.
			out.write(("HTTP/1.0 200 OK\r\nContent-Type: " + (type != null ? type : "application/octet-stream") + "\r\nContent-Length: " + content.length
					+ "\r\n\r\n").getBytes());
			out.write(content);
			out.flush();
		} catch (IOException e) {
			// Failures are only logged; the caller is not told.
			LOGGER.log(Level.WARNING, "Map Local: serving " + file, e);
		}
	}

}
