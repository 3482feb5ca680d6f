/*
 * Defines the port-forwarding tool, its stored list of forwarding rows and the settings panel that
 * edits them. The panel loads the rows from the tool's configuration into a table. On save it
 * builds a new PortForwardingConfiguration from the table and calls update. update restarts the
 * PortForwardingController: it stops a running controller and starts it again only when the tool
 * is enabled, so each saved change takes effect through a full restart.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.LocationsTableHelper;
import com.xk72.charles.gui.settings.SettingsPanel;
import com.xk72.charles.tools.gui.EnabledToolSettingsPanel;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;

import java.util.ArrayList;
import java.util.List;

public class PortForwardingTool extends AbstractTool {

	/**
	 * There is one controller per tool instance, and update is the only shown place that starts or
	 * stops it.
	 */
	private final PortForwardingController controller = new PortForwardingController(this);

	public PortForwardingTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.PortForwarding.name"));
	}

	public Class<? extends Configuration> getConfigurationClass() {
		return PortForwardingConfiguration.class;
	}

	public PortForwardingConfiguration getPortForwardingConfiguration() {
		return (PortForwardingConfiguration) getConfiguration();
	}

	public boolean hasSettingsPanel() {
		return true;
	}

	public SettingsPanel getSettingsPanel() {
		return new MySettingsPanel(this);
	}

	public void update() {
		// Stopping first means a running controller never keeps an older rule set; when the tool
		// is disabled, the controller simply stays stopped.
		if (controller.isActive()) controller.stop();
		if (getPortForwardingConfiguration().isToolEnabled()) controller.start();
	}

	public static class PortForwardingConfiguration extends EnabledToolConfiguration {

		/**
		 * Starts empty rather than null, so a fresh configuration has no rows.
		 */
		private List<PortForwarding> portForwardings = new ArrayList<>();

		public List<PortForwarding> getPortForwardings() {
			return portForwardings;
		}

		public void setPortForwardings(List<PortForwarding> portForwardings) {
			this.portForwardings = portForwardings;
		}

		// Source ports sourcePort to endPort go to destPort onwards on destHost
		public static class PortForwarding {

			private boolean enabled = true;
			/**
			 * type defaults to TCP; sourceAddress is not one of the table's columns below.
			 */
			private String type = "TCP", sourceAddress, destHost;
			/**
			 * Boxed so that an empty cell can stay null; toString then prints null for that port.
			 */
			private Integer sourcePort, endPort, destPort;

			public boolean isEnabled() {
				return enabled;
			}

			public void setEnabled(boolean enabled) {
				this.enabled = enabled;
			}

			public String getType() {
				return type;
			}

			public void setType(String type) {
				this.type = type;
			}

			public String getSourceAddress() {
				return sourceAddress;
			}

			public void setSourceAddress(String sourceAddress) {
				this.sourceAddress = sourceAddress;
			}

			public Integer getSourcePort() {
				return sourcePort;
			}

			public void setSourcePort(Integer sourcePort) {
				this.sourcePort = sourcePort;
			}

			public Integer getEndPort() {
				return endPort;
			}

			public void setEndPort(Integer endPort) {
				this.endPort = endPort;
			}

			public String getDestHost() {
				return destHost;
			}

			public void setDestHost(String destHost) {
				this.destHost = destHost;
			}

			public Integer getDestPort() {
				return destPort;
			}

			public void setDestPort(Integer destPort) {
				this.destPort = destPort;
			}

			public String toString() {
				// For example, TCP, 8000, 8010, db, 9000 gives "TCP 8000-8010 to db:9000"; a null
				// endPort leaves out the range suffix.
				return type + " " + sourcePort + (endPort != null ? "-" + endPort : "") + " to " + destHost + ":" + destPort;
			}

		}

	}

	static class MySettingsPanel extends EnabledToolSettingsPanel<PortForwardingConfiguration> {

		private final PortForwardingTool tool;
		private final LocationsTableHelper<PortForwardingConfiguration.PortForwarding> table;

		MySettingsPanel(PortForwardingTool tool) {
			super(tool.getName(), "Forwards local ports, TCP or UDP, to ports on another host.");
			this.tool = tool;
			// The strings after the configurator name the row bean properties shown as columns, in
			// this order.
			table = new LocationsTableHelper<>(PortForwardingConfiguration.PortForwarding.class, new PortForwardingTableConfigurator(this, tool), "enabled",
					"type", "sourcePort", "endPort", "destHost", "destPort");
			// Registering the table makes it follow the enable check box, and also syncs it at
			// once.
			pMode.addDependentHelper(table);
			table.addTo(this);
		}

		protected PortForwardingConfiguration getConfiguration() {
			return tool.getPortForwardingConfiguration();
		}

		protected PortForwardingConfiguration newConfiguration() {
			return new PortForwardingConfiguration();
		}

		protected void configurationUpdated() {
			tool.update();
		}

		protected void populate(PortForwardingConfiguration configuration) {
			// Stores the table model's row list directly in the new configuration.
			configuration.setPortForwardings(table.getTableModel().getRows());
		}

		protected void importConfiguration(PortForwardingConfiguration configuration) {
			// Copies the list so that table edits do not change the stored configuration until
			// save.
			table.getTableModel().setRows(new ArrayList<>(configuration.getPortForwardings()));
		}

	}

}
