/*
 * Base for filter tools limited to chosen locations: a location is selected when LocationMatcher
 * matches it against the patterns in the tool's SelectedHostsToolConfiguration, so
 * getConfigurationClass must give that type or the cast throws.
 */
package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationMatcher;

public abstract class AbstractLocationSelectingTool extends AbstractFilterTool {

	protected AbstractLocationSelectingTool(String name) {
		super(name);
	}

	public boolean isSelectedLocation(Location location) {
		return LocationMatcher.matches(location, ((SelectedHostsToolConfiguration) getConfiguration()).getLocations().getLocationPatterns());
	}

}
