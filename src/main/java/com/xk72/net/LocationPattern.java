/*
 * A single location pattern row: a Location that may be null and an enabled flag, on by default;
 * toString prints null when no location is set.
 */
package com.xk72.net;

public class LocationPattern {

	private boolean enabled = true;
	private Location location;

	public boolean isEnabled() {
		return enabled;
	}

	public void setEnabled(boolean enabled) {
		this.enabled = enabled;
	}

	public Location getLocation() {
		return location;
	}

	public void setLocation(Location location) {
		this.location = location;
	}

	public String toString() {
		return String.valueOf(location);
	}

}
