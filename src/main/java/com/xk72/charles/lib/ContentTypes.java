/*
 * Extracts the bare media type from a Content-Type header.
 */
package com.xk72.charles.lib;

import com.xk72.proxy.Fields;

public final class ContentTypes {

	public static String getMimeType(Fields fields) {
		String type = fields.get("Content-Type");
		// Drops parameters and case; e.g. "Text/HTML; charset=UTF-8" gives text/html, and a
		// missing header gives null.
		return type == null ? null : type.replaceAll(";.*", "").trim().toLowerCase();
	}

}
