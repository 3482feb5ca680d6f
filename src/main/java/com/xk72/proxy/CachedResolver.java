/*
 * Remembers one host and its address, and looks the address up again only when a different host is
 * asked for.
 */
package com.xk72.proxy;

import com.xk72.proxy.dns.DnsLookup;

import java.io.IOException;
import java.net.InetAddress;

// Keeps the address it last resolved, for the requests that follow on one connection
public class CachedResolver implements Resolver {

	private String host;
	private InetAddress address;

	public synchronized InetAddress resolve(String host) throws IOException {
		// If the lookup throws, the old host is kept, so the next call retries.
		if (!host.equals(this.host)) {
			address = DnsLookup.lookup(host);
			this.host = host;
		}
		return address;
	}

	public InetAddress getAddress() {
		return address;
	}

}
