/*
 * Turns URL paths into relative local file paths.
 */
package com.xk72.charles.gui.transaction.summary;

import java.io.File;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;

public final class SummaryUtils {

	// A URL path as a relative file path: percent-decoded, with the file separator
	public static String toLocalPath(String urlPath) {
		// A literal plus becomes %2B first so it stays a plus instead of decoding to a space; e.g.
		// /a%20b+c/d gives /a b+c/d, with backslashes on Windows.
		return URLDecoder.decode(urlPath.replace("+", "%2B"), StandardCharsets.UTF_8).replace('/', File.separatorChar);
	}

}
