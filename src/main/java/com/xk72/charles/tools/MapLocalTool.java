package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.ResultHandler;

public class MapLocalTool extends AbstractFilterTool {

	public MapLocalTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.MapLocal.name"));
	}

	protected CharlesToolFilter createFilter() {
		return new MapLocalFilter();
	}

	public Class<? extends Configuration> getConfigurationClass() {
		return MapLocalTool$MapLocalConfiguration.class;
	}

	public ResultHandler<MapLocalTool$MapLocalConfiguration$MapLocalMapping> createMappingListener() {
		MapLocalTool$MapLocalConfiguration configuration = (MapLocalTool$MapLocalConfiguration) getConfiguration();
		return new MapLocalMappingListener(this, configuration.getMappings(), configuration);
	}

}
