package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;

public class WhitelistTool$WhitelistConfiguration extends SelectedHostsToolConfiguration {

	// 0 drops the connection, 1 answers with a 403
	private int action;

	public int getAction() {
		return action;
	}

	public void setAction(int action) {
		this.action = action;
	}

}
