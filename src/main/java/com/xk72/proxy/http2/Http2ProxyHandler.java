/*
 * disablePushPromise accepts an event, a list of location patterns and a note, and does nothing
 * with them; calling it has no effect.
 */
package com.xk72.proxy.http2;

import com.xk72.net.LocationPattern;
import com.xk72.proxy.ProxyEvent;

import java.util.List;

// Stand-in: this engine speaks HTTP/1.x only, so there is no push promise to disable
public final class Http2ProxyHandler {

	public static void disablePushPromise(ProxyEvent event, List<? extends LocationPattern> patterns, String note) {
	}

}
