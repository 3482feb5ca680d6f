/*
 * Adds to the enabled flag a choice to limit the tool to listed locations, together with that
 * list.
 */
package com.xk72.charles.tools.lib;

import com.xk72.charles.config.LocationPatternConfiguration;

public class SelectedHostsToolConfiguration extends EnabledToolConfiguration {

	private boolean useSelectedLocations;
	/**
	 * Starts as an empty pattern set, so getLocations is non-null unless setLocations is passed
	 * null.
	 */
	private LocationPatternConfiguration locations = new LocationPatternConfiguration();

	public boolean isUseSelectedLocations() {
		return useSelectedLocations;
	}

	public void setUseSelectedLocations(boolean useSelectedLocations) {
		this.useSelectedLocations = useSelectedLocations;
	}

	public LocationPatternConfiguration getLocations() {
		return locations;
	}

	public void setLocations(LocationPatternConfiguration locations) {
		this.locations = locations;
	}

}
