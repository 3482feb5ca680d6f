/*
 * An unchecked exception that carries another failure as its cause.
 */
package com.xk72.proxy;

public class ProxyException extends RuntimeException {

	public ProxyException(Throwable cause) {
		super(cause);
	}

}
