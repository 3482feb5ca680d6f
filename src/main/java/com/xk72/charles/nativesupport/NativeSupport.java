/*
 * Reports native support as never available, since isAvailable always returns false.
 */
package com.xk72.charles.nativesupport;

// Stand-in: the native helper library is not part of this build, so tools take their portable paths
public final class NativeSupport {

	public static boolean isAvailable() {
		return false;
	}

}
