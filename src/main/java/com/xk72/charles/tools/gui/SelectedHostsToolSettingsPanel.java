/*
 * Extends the enable-check-box panel with a selected-locations check box and a location-pattern
 * table, both of which follow the enable check box. Subclasses call init after setting their own
 * fields. init adds the subclass rows through afterModePanel, then these widgets, and then loads.
 * populate and importConfiguration are final and route to getPanelConfiguration and
 * setPanelConfiguration, which subclasses extend while calling super.
 */
package com.xk72.charles.tools.gui;

import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.lib.SelectedHostsToolConfiguration;
import com.xk72.net.LocationPattern;
import com.xk72.util.ListUtils;

import javax.swing.JCheckBox;

public abstract class SelectedHostsToolSettingsPanel<C extends SelectedHostsToolConfiguration> extends EnabledToolSettingsPanel<C> {

	private final JCheckBox cbSelected = new JCheckBox("Selected locations only");
	private final LocationsTableHelper<LocationPattern> locations = new LocationsTableHelper<>();

	public SelectedHostsToolSettingsPanel(String name, String blurb) {
		super(name, blurb);
	}

	// Called by the subclass once its own fields are set
	protected void init() {
		// Runs first, so a subclass row sits between the mode panel and the check box.
		afterModePanel();
		pMode.addDependentComponent(cbSelected, false);
		add(cbSelected);
		pMode.addDependentHelper(locations);
		locations.addTo(this);
		// Loads now; addNotify loads again when the panel is shown.
		load();
	}

	protected void afterModePanel() {
	}

	protected void getPanelConfiguration(C configuration) {
		configuration.setUseSelectedLocations(cbSelected.isSelected());
		configuration.setLocations(new LocationPatternConfiguration(locations.getTableModel().getRows()));
	}

	protected void setPanelConfiguration(C configuration) {
		cbSelected.setSelected(configuration.isUseSelectedLocations());
		// Relies on getLocations being non-null; the configuration class starts it as an empty
		// object.
		locations.getTableModel().setRows(ListUtils.toList(configuration.getLocations().getLocationPatterns()));
	}

	protected final void populate(C configuration) {
		getPanelConfiguration(configuration);
	}

	protected final void importConfiguration(C configuration) {
		setPanelConfiguration(configuration);
	}

}
