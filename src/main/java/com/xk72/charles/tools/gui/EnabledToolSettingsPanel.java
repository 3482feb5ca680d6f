/*
 * Base for tool settings panels that share an enable check box. Subclasses supply the stored
 * configuration, a fresh one, and the copy steps in each direction. load reads the configuration
 * into the widgets whenever the panel becomes displayable. save builds a new configuration, stores
 * it under the tool name, notifies the subclass and saves the program configuration. ModePanel
 * holds the check box and enables or disables the registered dependents to match it.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.gui.lib.EnableAwareComponent;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

import java.awt.Component;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JCheckBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

// A tool's settings under its enable check box; OK stores a new configuration under the tool's name
public abstract class EnabledToolSettingsPanel<C extends EnabledToolConfiguration> extends SettingsPanel {

	protected final CharlesContext ctx = CharlesContext.getInstance();
	protected final ModePanel pMode;
	/**
	 * Key under which save stores the configuration; it also appears in the check box label.
	 */
	private final String name;

	public EnabledToolSettingsPanel(String name, String blurb) {
		this.name = name;
		// The html prefix makes JLabel render the blurb as HTML, which lets long text wrap.
		add(new JLabel("<html>" + blurb));
		add(pMode = new ModePanel(name));
	}

	protected abstract C getConfiguration();

	protected abstract C newConfiguration();

	protected abstract void configurationUpdated();

	protected abstract void populate(C configuration);

	protected abstract void importConfiguration(C configuration);

	public void addNotify() {
		super.addNotify();
		// Reloads each time the panel is shown, so reopened settings show the stored values and
		// not earlier unsaved edits.
		load();
	}

	protected void load() {
		C configuration = getConfiguration();
		// Set before import so that the dependents already match the stored enabled state.
		pMode.cbEnabled.setSelected(configuration.isToolEnabled());
		importConfiguration(configuration);
	}

	public void save() {
		// A fresh object, so any field that populate leaves alone takes its default rather than an
		// old value.
		C configuration = newConfiguration();
		configuration.setToolEnabled(pMode.isEnabledSelected());
		populate(configuration);
		ctx.getConfiguration().getToolConfigurations().put(name, configuration);
		// Runs only after the put, so the map already holds the new configuration when the
		// subclass reacts.
		configurationUpdated();
		ctx.saveConfig();
	}

	public static class ModePanel extends JPanel {

		private final JCheckBox cbEnabled;
		private final List<EnableAwareComponent> dependents = new ArrayList<>();

		ModePanel(String name) {
			cbEnabled = new JCheckBox("Enable " + name);
			// Each change pushes the new state to every dependent, in registration order.
			cbEnabled.addItemListener(e -> dependents.forEach(d -> d.setEnabled(isEnabledSelected())));
			add(cbEnabled);
		}

		public boolean isEnabledSelected() {
			return cbEnabled.isSelected();
		}

		public void addDependentComponent(Component component, boolean inverse) {
			// With inverse true, the component is enabled when the box is cleared: enabled false
			// and inverse true give true.
			addDependentHelper(enabled -> component.setEnabled(enabled != inverse));
		}

		public void addDependentHelper(EnableAwareComponent component) {
			dependents.add(component);
			// Syncs at once, because the listener only fires on later changes.
			component.setEnabled(isEnabledSelected());
		}

	}

}
