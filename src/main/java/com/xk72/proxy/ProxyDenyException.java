/*
 * Unchecked exception holding just a message, which callers need not declare.
 */
package com.xk72.proxy;

// The client is answered with a 403
public class ProxyDenyException extends RuntimeException {

	public ProxyDenyException(String message) {
		super(message);
	}

}
