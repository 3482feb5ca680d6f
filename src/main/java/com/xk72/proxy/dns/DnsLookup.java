/*
 * Resolves a host name with the platform's standard lookup and returns a single address.
 */
package com.xk72.proxy.dns;

import java.net.InetAddress;
import java.net.UnknownHostException;

public final class DnsLookup {

	public static InetAddress lookup(String host) throws UnknownHostException {
		return InetAddress.getByName(host);
	}

}
