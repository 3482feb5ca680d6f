/*
 * Builds MigLayout managers from a constraint string, so callers only depend on LayoutManager.
 */
package com.xk72.charles.gui.lib;

import java.awt.LayoutManager;

import net.miginfocom.swing.MigLayout;

public final class LayoutUtils {

	public static LayoutManager createLayout(String constraints) {
		return new MigLayout(constraints);
	}

}
