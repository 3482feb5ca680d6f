/*
 * Keeps listeners sorted by getOrder, lowest first, and calls each one in that order for every
 * event passed to fire. The copy-on-write list lets fire walk a snapshot while other threads add
 * or remove listeners.
 */
package com.xk72.proxy;

import java.util.Comparator;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.Consumer;

public class ProxyHandler {

	private final List<ProxyListener> listeners = new CopyOnWriteArrayList<>();

	public synchronized void add(ProxyListener listener) {
		// Removing first means adding a listener again moves it instead of registering it twice.
		listeners.remove(listener);
		listeners.add(listener);
		listeners.sort(Comparator.comparingInt(ProxyListener::getOrder));
	}

	public void remove(ProxyListener listener) {
		listeners.remove(listener);
	}

	public void fire(Consumer<ProxyListener> call) {
		listeners.forEach(call);
	}

}
