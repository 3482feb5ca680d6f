/*
 * Forces requests and responses through without caching by removing validator and caching headers
 * and adding no-cache directives in their place. It holds no state, so update has nothing to
 * apply.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.Fields;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyEvent;

final class NoCachingFilter extends ProxyAdapter implements CharlesToolFilter {

	NoCachingFilter(NoCachingTool tool) {
	}

	public void update(Configuration configuration) {
	}

	public void receivedRequestHeader(ProxyEvent event) {
		Fields fields = event.getRequestHeader();
		// Removing the conditional headers means the server cannot answer 304 Not Modified, so a
		// full body comes back.
		fields.remove("If-Modified-Since", "If-None-Match", "Pragma", "Cache-Control");
		fields.addField("Pragma", "no-cache");
		fields.addField("Cache-Control", "no-cache");
	}

	public void receivedResponseHeader(ProxyEvent event) {
		Fields fields = event.getResponseHeader();
		// Any existing Cache-Control is removed first, so only the added no-cache value remains.
		fields.remove("Expires", "Last-Modified", "ETag", "Cache-Control");
		fields.addField("Cache-Control", "no-cache");
	}

	public int getOrder() {
		return NoCachingTool.defaultOrder;
	}

}
