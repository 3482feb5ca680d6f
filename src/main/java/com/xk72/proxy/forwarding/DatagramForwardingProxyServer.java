/*
 * Relays UDP between any number of senders and the one fixed destination. The receive loop maps
 * each sender's source address to an upstream socket of its own, which relay creates on that
 * sender's first datagram. Each relay thread returns the destination's replies to its sender
 * through the shared server socket. Datagrams in both directions are paced by the throttle.
 */
package com.xk72.proxy.forwarding;

import com.xk72.proxy.ProxyEvent;
import com.xk72.util.ThreadUtils;

import java.io.IOException;
import java.net.DatagramPacket;
import java.net.DatagramSocket;
import java.net.InetSocketAddress;
import java.net.SocketAddress;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

// Sends each datagram on to the destination, and the destination's replies back to their sender
public class DatagramForwardingProxyServer extends ForwardingProxyServer {

	public void start(InetSocketAddress address) throws IOException {
		DatagramSocket server = new DatagramSocket(address);
		// Shared by the receive loop and the relay threads; a relay thread removes its own entry
		// when it ends.
		Map<SocketAddress, DatagramSocket> senders = new ConcurrentHashMap<>();
		socket = server;
		thread = ThreadUtils.start(() -> {
			try {
				for (;;) {
					// 65536 bytes holds any UDP payload, so no datagram is cut short.
					DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
					server.receive(packet);
					DatagramSocket upstream = senders.get(packet.getSocketAddress());
					// Only the single receive thread creates entries, so a sender cannot get two
					// upstream sockets at the same time.
					if (upstream == null) senders.put(packet.getSocketAddress(), upstream = relay(server, packet.getSocketAddress(), senders));
					pace(packet.getLength());
					// The upstream socket is connected, so the packet needs no address of its own.
					upstream.send(new DatagramPacket(packet.getData(), packet.getLength()));
				}
			} catch (IOException e) {
				// Once stop closes the server socket, closing every upstream socket makes each
				// relay thread's receive throw, so those threads end as well.
				senders.values().forEach(DatagramSocket::close);
			}
		});
	}

	// A new sender's own socket to the destination, until no reply has come for a minute
	private DatagramSocket relay(DatagramSocket server, SocketAddress sender, Map<SocketAddress, DatagramSocket> senders) throws IOException {
		DatagramSocket upstream = new DatagramSocket();
		upstream.connect(new InetSocketAddress(destHost, destPort));
		// The 60000 ms timeout makes receive throw when the destination stays silent, which ends
		// this sender's session.
		upstream.setSoTimeout(60000);
		ProxyEvent event = open(sender, server.getLocalSocketAddress(), "UDP", "udp");
		ThreadUtils.start(() -> {
			try (upstream) {
				for (;;) {
					DatagramPacket packet = new DatagramPacket(new byte[65536], 65536);
					upstream.receive(packet);
					pace(packet.getLength());
					server.send(new DatagramPacket(packet.getData(), packet.getLength(), sender));
				}
			} catch (IOException e) {
				// Removing the entry means the sender's next datagram opens a new session with a
				// new event.
				senders.remove(sender);
				handler.fire(l -> l.transactionComplete(event));
			}
		});
		return upstream;
	}

}
