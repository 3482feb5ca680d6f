/*
 * Wraps a list of location patterns as a bean so XMLEncoder can save it; the list is kept and
 * returned as given, so callers edit the stored list directly.
 */
package com.xk72.charles.config;

import com.xk72.net.LocationPattern;

import java.util.ArrayList;
import java.util.List;

public class LocationPatternConfiguration {

	private List<LocationPattern> locationPatterns;

	public LocationPatternConfiguration() {
		// Starts with an empty mutable list so callers can add patterns at once.
		this(new ArrayList<>());
	}

	public LocationPatternConfiguration(List<LocationPattern> locationPatterns) {
		this.locationPatterns = locationPatterns;
	}

	public List<LocationPattern> getLocationPatterns() {
		return locationPatterns;
	}

	public void setLocationPatterns(List<LocationPattern> locationPatterns) {
		this.locationPatterns = locationPatterns;
	}

}
