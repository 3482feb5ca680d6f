/*
 * Builds the Whitelist tool's settings panel: an enable check box, a row choosing how blocked
 * requests are handled, and a table of location patterns. The action row and the table both follow
 * the enable check box. load runs from addNotify and fills the combo and the table from the tool's
 * configuration. save builds a new WhitelistConfiguration from them and calls update on the tool.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.LocationPatternConfiguration;
import com.xk72.charles.gui.lib.EnableAwareJPanel;
import com.xk72.charles.gui.lib.LayoutUtils;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.util.ListUtils;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JPanel;

/**
 * Settings panel for the Whitelist tool: a blocking-action selector and a locations table.
 */
class WhitelistToolSettingsPanel
        extends EnabledToolSettingsPanel<WhitelistTool.WhitelistConfiguration> {

    final WhitelistTool tool;

    /**
     * Its selected index is what the configuration stores as the action.
     */
    private final JComboBox actionSelector;

    /**
     * Rows from this table become the stored locations and are read back from getLocationPatterns
     * on load.
     */
    private final LocationsTableHelper hostsTable;

    public WhitelistToolSettingsPanel(WhitelistTool tool, String name) {
        super(name, CharlesContext.getInstance().getBundle().getString("tools.Whitelist.blurb"));
        // getConfiguration and configurationUpdated both go through this field.
        this.tool = tool;
        setHelp(ctx.getBundle().getString("tools.Whitelist.help"));

        actionSelector = new JComboBox();
        // The configuration stores the combo index: 0 is drop connection, 1 is return a 403.
        // Reordering or inserting items changes what saved values mean.
        actionSelector.addItem("Drop connection");
        actionSelector.addItem("Return 403 response");
        JPanel pActions = new EnableAwareJPanel(LayoutUtils.createLayout(null));
        pActions.add(new JLabel("Blocking action:"));
        pActions.add(actionSelector);
        // Both the action row and the hosts table are registered as dependents of the mode panel.
        pMode.addDependentComponent(pActions, false);
        add(pActions);

        // Added after the action row, so it appears below it.
        hostsTable = new LocationsTableHelper();
        pMode.addDependentHelper(hostsTable);
        hostsTable.addTo(this);
    }

    protected WhitelistTool.WhitelistConfiguration getConfiguration() {
        return (WhitelistTool.WhitelistConfiguration)tool.getConfiguration();
    }

    protected WhitelistTool.WhitelistConfiguration newConfiguration() {
        return new WhitelistTool.WhitelistConfiguration();
    }

    protected void configurationUpdated() {
        tool.update();
    }

    /**
     * Copies the panel state into the configuration. The table rows are wrapped in a new
     * LocationPatternConfiguration.
     */
    protected void populate(WhitelistTool.WhitelistConfiguration configuration) {
        configuration.setAction(actionSelector.getSelectedIndex());
        configuration.setLocations(new LocationPatternConfiguration(hostsTable.getTableModel().getRows()));
    }

    protected void importConfiguration(WhitelistTool.WhitelistConfiguration configuration) {
        // The stored action must be a valid combo index (0 or 1).
        actionSelector.setSelectedIndex(configuration.getAction());
        // ListUtils.toList turns the stored patterns into the row list that the table model takes.
        hostsTable.getTableModel().setRows(ListUtils.toList(configuration.getLocations().getLocationPatterns()));
    }

}
