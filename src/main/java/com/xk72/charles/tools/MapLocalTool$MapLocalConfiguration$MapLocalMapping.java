package com.xk72.charles.tools;

import com.xk72.net.Location;
import com.xk72.net.LocationPattern;

public class MapLocalTool$MapLocalConfiguration$MapLocalMapping extends LocationPattern {

	private String dest;
	private boolean caseSensitive;

	public MapLocalTool$MapLocalConfiguration$MapLocalMapping() {
	}

	public MapLocalTool$MapLocalConfiguration$MapLocalMapping(Location location, String dest) {
		setLocation(location);
		this.dest = dest;
	}

	public Location getSourceLocation() {
		return getLocation();
	}

	public String getDest() {
		return dest;
	}

	public void setDest(String dest) {
		this.dest = dest;
	}

	public boolean isCaseSensitive() {
		return caseSensitive;
	}

	public void setCaseSensitive(boolean caseSensitive) {
		this.caseSensitive = caseSensitive;
	}

}
