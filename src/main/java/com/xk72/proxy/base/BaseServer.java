/*
 * Accepts TCP connections on a bound address and gives each one to handle on its own thread,
 * closing it afterwards. The accept loop runs on the thread kept in thread, and it ends when stop
 * closes the server socket, because a blocked accept then throws.
 */
package com.xk72.proxy.base;

import com.xk72.util.ThreadUtils;

import java.io.Closeable;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;

public abstract class BaseServer {

	/**
	 * Declared as Closeable so that a subclass can keep a datagram socket here; stop closes
	 * whatever this field holds.
	 */
	protected Closeable socket;
	protected Thread thread;

	public void start(InetSocketAddress address) throws IOException {
		ServerSocket server = new ServerSocket();
		// Address reuse lets a restarted server bind the same port while old connections are still
		// closing.
		server.setReuseAddress(true);
		server.bind(address);
		socket = server;
		thread = ThreadUtils.start(() -> {
			try {
				for (;;) {
					Socket client = server.accept();
					ThreadUtils.start(() -> {
						// try-with-resources closes the client socket whether handle returns or
						// throws.
						try (client) {
							client.setTcpNoDelay(true);
							handle(client);
						} catch (Exception e) {
						}
					});
				}
			} catch (IOException e) {
			}
		});
	}

	// Returns once the port is free
	public void stop() {
		try {
			socket.close();
			// Closing the socket makes the blocked accept or receive throw; join then waits for
			// that loop thread to exit.
			thread.join();
		} catch (IOException | InterruptedException e) {
		}
	}

	protected abstract void handle(Socket client) throws Exception;

}
