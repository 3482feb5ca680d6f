package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.EnabledToolConfiguration;

import java.util.ArrayList;
import java.util.List;

public class MapLocalTool$MapLocalConfiguration extends EnabledToolConfiguration {

	private List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings = new ArrayList<>();

	public List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> getMappings() {
		return mappings;
	}

	public void setMappings(List<MapLocalTool$MapLocalConfiguration$MapLocalMapping> mappings) {
		this.mappings = mappings;
	}

}
