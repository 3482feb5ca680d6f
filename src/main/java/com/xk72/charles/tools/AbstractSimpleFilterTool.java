/*
 * Base for filter tools whose only setting is on or off, giving them a settings panel built on
 * EnabledToolSettingsPanel with the tool's name, blurb and help text. The panel reads and writes
 * the tool's stored configuration and calls the tool's update after a change.
 */
package com.xk72.charles.tools;

import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

public abstract class AbstractSimpleFilterTool extends AbstractFilterTool {

	protected AbstractSimpleFilterTool(String name) {
		super(name);
	}

	protected abstract String getBlurb();

	protected abstract String getHelp();

	public boolean hasSettingsPanel() {
		return true;
	}

	public SettingsPanel getSettingsPanel() {
		SettingsPanel panel = new EnabledToolSettingsPanel<EnabledToolConfiguration>(getName(), getBlurb()) {
			protected EnabledToolConfiguration getConfiguration() {
				return (EnabledToolConfiguration) AbstractSimpleFilterTool.this.getConfiguration();
			}

			protected EnabledToolConfiguration newConfiguration() {
				return new EnabledToolConfiguration();
			}

			// Reapplies the tool, so the proxy handler gains or drops its filter.
			protected void configurationUpdated() {
				AbstractSimpleFilterTool.this.update();
			}

			// There is nothing beyond the enabled flag, so populating and importing have no work.
			protected void populate(EnabledToolConfiguration configuration) {
			}

			protected void importConfiguration(EnabledToolConfiguration configuration) {
			}
		};
		panel.setHelp(getHelp());
		return panel;
	}

}
