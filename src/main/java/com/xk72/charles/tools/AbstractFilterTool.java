/*
 * Base for tools that act through one CharlesToolFilter on the proxy handler. update reads the
 * tool's EnabledToolConfiguration and, while the tool is enabled and activatable, creates the
 * filter once, refreshes it and adds it; otherwise it removes any filter it has. Subclasses narrow
 * which events apply by overriding matchesLocation.
 */
package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.net.Location;
import com.xk72.proxy.ProxyEvent;

public abstract class AbstractFilterTool extends AbstractTool {

	private CharlesToolFilter filter;

	protected AbstractFilterTool(String name) {
		super(name);
	}

	protected abstract CharlesToolFilter createFilter();

	public void update() {
		EnabledToolConfiguration configuration = (EnabledToolConfiguration) getConfiguration();
		if (isEnabledFor(configuration) && isActivatable()) {
			// Created on first need and reused, so any state the filter keeps lasts through
			// turning the tool off and on.
			if (filter == null) filter = createFilter();
			// Each update hands the filter the current configuration.
			filter.update(configuration);
			context.getProxyManager().getHandler().add(filter);
		} else if (filter != null) context.getProxyManager().getHandler().remove(filter);
	}

	protected boolean isEnabledFor(EnabledToolConfiguration configuration) {
		return configuration.isToolEnabled();
	}

	public boolean isActivatable() {
		return true;
	}

	public boolean matches(ProxyEvent event) {
		return matchesLocation(event.toLocation());
	}

	protected boolean matchesLocation(Location location) {
		return true;
	}

}
