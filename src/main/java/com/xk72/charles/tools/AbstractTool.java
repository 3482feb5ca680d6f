/*
 * Base for every tool: a name, an optional menu accelerator and settings panel, and a settings
 * entry in the shared configuration keyed by that name. Subclasses choose the entry's type through
 * getConfigurationClass and apply their settings in update.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

import javax.swing.KeyStroke;

public abstract class AbstractTool {

	/**
	 * Taken at construction, so every tool uses the one shared context.
	 */
	protected final CharlesContext context = CharlesContext.getInstance();
	private final String name;

	protected AbstractTool(String name) {
		this.name = name;
	}

	public String getName() {
		return name;
	}

	public KeyStroke getAccelerator() {
		return null;
	}

	// This tool's entry in the configuration, made when there is none
	public Configuration getConfiguration() {
		// Two tools with the same name would share one entry, and an entry loaded with another
		// class is returned as it is.
		return context.getConfiguration().getToolConfigurations().computeIfAbsent(name, k -> {
			try {
				// The configuration class needs a public no-argument constructor; a reflective
				// failure is rethrown as IllegalStateException.
				return getConfigurationClass().getConstructor().newInstance();
			} catch (ReflectiveOperationException e) {
				throw new IllegalStateException(e);
			}
		});
	}

	public Class<? extends Configuration> getConfigurationClass() {
		return EnabledToolConfiguration.class;
	}

	public boolean hasSettingsPanel() {
		return false;
	}

	public SettingsPanel getSettingsPanel() {
		return null;
	}

	public abstract void update();

}
