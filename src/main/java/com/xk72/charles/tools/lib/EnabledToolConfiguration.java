/*
 * Stores whether a tool is switched on; a new instance is off because the boolean defaults to
 * false.
 */
package com.xk72.charles.tools.lib;

import com.xk72.charles.config.Configuration;

public class EnabledToolConfiguration implements Configuration {

	private boolean toolEnabled;

	public boolean isToolEnabled() {
		return toolEnabled;
	}

	public void setToolEnabled(boolean toolEnabled) {
		this.toolEnabled = toolEnabled;
	}

}
