/*
 * Unchecked error whose message MainWindow shows in a warning when a settings panel refuses its
 * values.
 */
package com.xk72.charles.gui.settings;

import java.awt.Component;

public class SettingsException extends RuntimeException {

	public SettingsException(Component component, String message) {
		super(message);
	}

}
