/*
 * Rejects each request whose location the whitelist tool does not select, as soon as its header
 * arrives, and lets selected locations through untouched. The whitelist configuration's action
 * decides whether the client gets an error response or the connection is dropped.
 */
package com.xk72.charles.tools;

import com.xk72.charles.config.Configuration;
import com.xk72.proxy.ProxyAbortException;
import com.xk72.proxy.ProxyAdapter;
import com.xk72.proxy.ProxyDenyException;
import com.xk72.proxy.ProxyEvent;

final class WhitelistFilter extends ProxyAdapter implements CharlesToolFilter {
	
  private WhitelistTool tool;
  
  WhitelistFilter(WhitelistTool tool) {
    super();
    this.tool = tool;
  }

  @Override
  public void update(Configuration config) {
  }
  
  public void receivedRequestHeader(ProxyEvent event) {
		
		if (!tool.isSelectedLocation(event.toLocation())) {
			// The configuration is read on every rejected request, so a change to the action
			// applies to the next request.
			WhitelistTool.WhitelistConfiguration c = (WhitelistTool.WhitelistConfiguration)tool.getConfiguration();
			// Action 1 returns an error response, any other action drops the connection
			if (c.getAction() == 1) {
				throw new ProxyDenyException("Not whitelisted " + event.toString() + " - returned error response");
			} else {
				throw new ProxyAbortException("Not whitelisted " + event.toString() + " - connection dropped");
			}
		}
  }
  
  public int getOrder() {
    return WhitelistTool.defaultOrder;
  }
  
}
