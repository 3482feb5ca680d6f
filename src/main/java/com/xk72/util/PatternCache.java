/*
 * Compiles each pair of regex and flags once and returns the same Pattern after that. The key
 * joins the two, as in 2:a.b, so the same regex with different flags compiles separately.
 */
package com.xk72.util;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Pattern;

public final class PatternCache {

	private static final Map<String, Pattern> patterns = new ConcurrentHashMap<>();

	public static Pattern getPattern(String regex, int flags) {
		return patterns.computeIfAbsent(flags + ":" + regex, k -> Pattern.compile(regex, flags));
	}

}
