/*
 * Copies a collection into a new ArrayList, in the collection's iteration order.
 */
package com.xk72.util;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

public final class ListUtils {

	public static <T> List<T> toList(Collection<T> collection) {
		return new ArrayList<>(collection);
	}

}
