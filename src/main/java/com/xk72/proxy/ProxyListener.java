/*
 * Callbacks for each stage of a proxied transaction. All of them do nothing by default, so a
 * listener overrides only the stages it needs, and getOrder places it among the other listeners.
 */
package com.xk72.proxy;

public interface ProxyListener {

	default void transactionConnect(ProxyEvent event) {
	}

	default void receivedRequestAddress(ProxyEvent event) {
	}

	default void receivedRequestURL(ProxyEvent event) {
	}

	default void receivedRequestHeader(ProxyEvent event) {
	}

	default void receivedResponseHeader(ProxyEvent event) {
	}

	default void receivingResponseBody(ProxyEvent event, byte[] buffer, int size) {
	}

	default void transactionComplete(ProxyEvent event) {
	}

	int getOrder();

}
