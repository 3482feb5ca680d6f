/*
 * Finds which enabled location patterns match a location, keeping the collection's order, and
 * extracts the path left over after a pattern's literal prefix.
 */
package com.xk72.net;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class LocationMatcher {

	public static boolean matches(Location location, Collection<? extends LocationPattern> patterns) {
		return findFirstMatch(location, patterns) != null;
	}

	public static LocationPattern findFirstMatch(Location location, Collection<? extends LocationPattern> patterns) {
		List<LocationPattern> matches = findAllMatches(location, patterns);
		// The first match is the earliest in iteration order, not the most specific.
		return matches.isEmpty() ? null : matches.get(0);
	}

	public static List<LocationPattern> findAllMatches(Location location, Collection<? extends LocationPattern> patterns) {
		List<LocationPattern> matches = new ArrayList<>();
		for (LocationPattern pattern : patterns)
			if (pattern.isEnabled() && pattern.getLocation() != null && pattern.getLocation().matches(location)) matches.add(pattern);
		return matches;
	}

	// The path after the pattern path's part before its first wildcard
	public static String remainingPath(Location pattern, boolean prefix, String path) {
		String literal = pattern.path == null ? "" : pattern.path.replaceAll("[*?].*", "");
		return path.startsWith(literal) && path.length() > literal.length() ? path.substring(literal.length()) : null;
	}

}
