/*
 * Defines the reverse-proxies tool, its stored list of proxy rows and the settings panel that
 * edits them. The panel fills a table from the tool's configuration. On save it builds a new
 * ReverseProxiesConfiguration and calls update. update stops the ReverseProxiesController if it is
 * active and starts it again only when the tool is enabled, so the controller always runs with the
 * latest saved rows or not at all.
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

public class ReverseProxiesTool extends AbstractTool {

	/**
	 * Owned by this tool. update is the only shown code that starts or stops it.
	 */
	private final ReverseProxiesController controller = new ReverseProxiesController(this);

	public ReverseProxiesTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.ReverseProxies.name"));
	}

	public Class<? extends Configuration> getConfigurationClass() {
		return ReverseProxiesConfiguration.class;
	}

	public ReverseProxiesConfiguration getReverseProxiesConfiguration() {
		return (ReverseProxiesConfiguration) getConfiguration();
	}

	public boolean hasSettingsPanel() {
		return true;
	}

	public SettingsPanel getSettingsPanel() {
		return new MySettingsPanel(this);
	}

	public void update() {
		// A restart rather than an in-place change: a disabled tool leaves the controller stopped.
		if (controller.isActive()) controller.stop();
		if (getReverseProxiesConfiguration().isToolEnabled()) controller.start();
	}

	public static class ReverseProxiesConfiguration extends EnabledToolConfiguration {

		/**
		 * Never null on a fresh configuration, so the panel's copy into a new list works even
		 * before any rows are saved.
		 */
		private List<ReverseProxy> reverseProxies = new ArrayList<>();

		public List<ReverseProxy> getReverseProxies() {
			return reverseProxies;
		}

		public void setReverseProxies(List<ReverseProxy> reverseProxies) {
			this.reverseProxies = reverseProxies;
		}

		public static class ReverseProxy {

			/**
			 * A new row is enabled and rewrites redirects by default; preserveHostHeader starts
			 * false.
			 */
			private boolean enabled = true, rewriteRedirects = true, preserveHostHeader;
			private String sourceAddress, destHost;
			/**
			 * Boxed ports may be null; a null destPort is read through getDestPortOrDefault.
			 */
			private Integer sourcePort, destPort;

			public boolean isEnabled() {
				return enabled;
			}

			public void setEnabled(boolean enabled) {
				this.enabled = enabled;
			}

			public boolean isRewriteRedirects() {
				return rewriteRedirects;
			}

			public void setRewriteRedirects(boolean rewriteRedirects) {
				this.rewriteRedirects = rewriteRedirects;
			}

			public boolean isPreserveHostHeader() {
				return preserveHostHeader;
			}

			public void setPreserveHostHeader(boolean preserveHostHeader) {
				this.preserveHostHeader = preserveHostHeader;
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

			public int getDestPortOrDefault() {
				// A missing destination port counts as 80.
				return destPort != null ? destPort : 80;
			}

			public String toString() {
				// For source port 8080, host app and no destPort this gives "8080 to app:80"; a
				// null sourcePort prints as null.
				return sourcePort + " to " + destHost + ":" + getDestPortOrDefault();
			}

		}

	}

	static class MySettingsPanel extends EnabledToolSettingsPanel<ReverseProxiesConfiguration> {

		private final ReverseProxiesTool tool;
		private final LocationsTableHelper<ReverseProxiesConfiguration.ReverseProxy> table;

		MySettingsPanel(ReverseProxiesTool tool) {
			super(tool.getName(), "Reverse proxies pass requests made to a local port on to a destination server.");
			this.tool = tool;
			// Only enabled, sourcePort, destHost and destPort appear as columns; the address and
			// the two flags are not editable here.
			table = new LocationsTableHelper<>(ReverseProxiesConfiguration.ReverseProxy.class, new ReverseProxiesTableConfigurator(this, tool), "enabled",
					"sourcePort", "destHost", "destPort");
			// The table is enabled and disabled along with the enable check box, starting in its
			// current state.
			pMode.addDependentHelper(table);
			table.addTo(this);
		}

		protected ReverseProxiesConfiguration getConfiguration() {
			return tool.getReverseProxiesConfiguration();
		}

		protected ReverseProxiesConfiguration newConfiguration() {
			return new ReverseProxiesConfiguration();
		}

		protected void configurationUpdated() {
			tool.update();
		}

		protected void populate(ReverseProxiesConfiguration configuration) {
			// The new configuration takes the model's row list as returned, not a copy.
			configuration.setReverseProxies(table.getTableModel().getRows());
		}

		protected void importConfiguration(ReverseProxiesConfiguration configuration) {
			// Copying keeps unsaved table edits out of the stored configuration's list.
			table.getTableModel().setRows(new ArrayList<>(configuration.getReverseProxies()));
		}

	}

}
