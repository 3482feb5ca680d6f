/*
 * Unchecked exception carrying only a message, so no throws clause is needed.
 */
package com.xk72.proxy;

// The client's connection is dropped
public class ProxyAbortException extends RuntimeException {

	public ProxyAbortException(String message) {
		super(message);
	}

}
