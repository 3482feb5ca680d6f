package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;

public class DNSSpoofingTool extends AbstractFilterTool {

	public DNSSpoofingTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.DNSSpoofing.name"));
	}

	protected CharlesToolFilter createFilter() {
		return new DNSSpoofingFilter(this);
	}

	public Class<? extends Configuration> getConfigurationClass() {
		return DNSSpoofingTool$DNSSpoofingConfiguration.class;
	}

}
