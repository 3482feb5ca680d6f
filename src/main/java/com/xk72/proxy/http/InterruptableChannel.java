/*
 * Creates one caching resolver together with the channel and hands it to every request that shares
 * the channel.
 */
package com.xk72.proxy.http;

import com.xk72.proxy.CachedResolver;
import com.xk72.proxy.Resolver;

public class InterruptableChannel {

	private final Resolver resolver = new CachedResolver();

	public Resolver getResolver() {
		return resolver;
	}

}
