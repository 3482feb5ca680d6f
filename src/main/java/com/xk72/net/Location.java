/*
 * Parses and prints URL-like locations and matches one location against another used as a pattern.
 * The string constructor splits out protocol, host, port, path and query. matches compares each
 * part, turning each pattern string into a case-insensitive regular expression.
 */
package com.xk72.net;

import com.xk72.util.PatternCache;

import java.util.regex.Pattern;

// A URL's parts; as a pattern, a missing part matches anything and * and ? are wildcards (in a path, ? starts the query)
public class Location {

	final String protocol, host, path, query;
	final Integer port;

	public Location(String protocol, String host, Integer port, String path, String query) {
		this.protocol = protocol;
		this.host = host;
		this.port = port;
		this.path = path;
		this.query = query;
	}

	public Location(String s) {
		int i = s.indexOf("://");
		protocol = i < 0 ? null : s.substring(0, i);
		s = s.substring(i + (i < 0 ? 1 : 3));
		i = s.indexOf('/');
		String rest = i < 0 ? "" : s.substring(i);
		s = i < 0 ? s : s.substring(0, i);
		i = rest.indexOf('?');
		path = rest.isEmpty() ? null : i < 0 ? rest : rest.substring(0, i);
		query = i < 0 ? null : rest.substring(i + 1);
		i = s.lastIndexOf(':');
		// With a trailing :* or no colon the port stays null and matches any port; a non-numeric
		// port throws NumberFormatException.
		port = i < 0 || s.endsWith(":*") ? null : Integer.valueOf(s.substring(i + 1));
		s = i < 0 ? s : s.substring(0, i);
		host = s.isEmpty() ? null : s;
	}

	public boolean matches(Location location) {
		// A null pattern port matches any port; otherwise the ports must be equal, so a null value
		// port fails.
		return matches(protocol, location.protocol) && matches(host, location.host) && (port == null || port.equals(location.port))
				&& matches(path, location.path) && matches(query, location.query);
	}

	private static boolean matches(String pattern, String value) {
		// Literal text sits between \Q and \E, and each wildcard closes and reopens the quote, so
		// a*b becomes \Qa\E.*\Qb\E; a null value is matched as empty.
		return pattern == null || PatternCache.getPattern(("\\Q" + pattern + "\\E").replace("*", "\\E.*\\Q").replace("?", "\\E.\\Q"),
				Pattern.CASE_INSENSITIVE).matcher(value == null ? "" : value).matches();
	}

	public String toString() {
		return (protocol != null ? protocol + "://" : "") + (host != null ? host : "") + (port != null ? ":" + port : "")
				+ (path != null ? path : "") + (query != null ? "?" + query : "");
	}

}
