/*
 * Tells whether a protocol name is https, ignoring case; null gives false.
 */
package com.xk72.charles.lib;

public final class ProtocolUtils {

	public static boolean isSecure(String protocol) {
		return "https".equalsIgnoreCase(protocol);
	}

}
