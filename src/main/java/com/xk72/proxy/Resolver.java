/*
 * Turns a host name into one address, or fails with an IOException.
 */
package com.xk72.proxy;

import java.io.IOException;
import java.net.InetAddress;

public interface Resolver {

	InetAddress resolve(String host) throws IOException;

}
