/*
 * Filter tool holding a list of mappings from a matched location to a local file or directory
 * path; MainWindow adds them from a selected transaction. Its filter is a MapLocalFilter, and new
 * mappings go through a listener given both the stored mapping list and the configuration holding
 * it.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.gui.lib.ResultHandler;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationPattern;

import java.util.ArrayList;
import java.util.List;

public class MapLocalTool extends AbstractFilterTool {

	public MapLocalTool() {
		super(CharlesContext.getInstance().getBundle().getString("tools.MapLocal.name"));
	}

	protected CharlesToolFilter createFilter() {
		return new MapLocalFilter();
	}

	public Class<? extends Configuration> getConfigurationClass() {
		return MapLocalConfiguration.class;
	}

	public ResultHandler<MapLocalConfiguration.MapLocalMapping> createMappingListener() {
		MapLocalConfiguration configuration = (MapLocalConfiguration) getConfiguration();
		// Built on each call from the tool's current entry, which getConfiguration creates if it
		// is missing.
		return new MapLocalMappingListener(this, configuration.getMappings(), configuration);
	}

	public static class MapLocalConfiguration extends EnabledToolConfiguration {

		private List<MapLocalMapping> mappings = new ArrayList<>();

		public List<MapLocalMapping> getMappings() {
			return mappings;
		}

		public void setMappings(List<MapLocalMapping> mappings) {
			this.mappings = mappings;
		}

		public static class MapLocalMapping extends LocationPattern {

			/**
			 * A local file or directory path, as chosen in MainWindow.
			 */
			private String dest;
			private boolean caseSensitive;

			/**
			 * No-argument constructor for reflective creation, as XMLDecoder does.
			 */
			public MapLocalMapping() {
			}

			/**
			 * MainWindow passes the selected transaction's location and the chosen path;
			 * caseSensitive starts false.
			 */
			public MapLocalMapping(Location location, String dest) {
				setLocation(location);
				this.dest = dest;
			}

			/**
			 * The same value as getLocation under a name for the mapping's source; with no setter
			 * it is read-only, so XMLEncoder does not save it separately.
			 */
			public Location getSourceLocation() {
				return getLocation();
			}

			public String getDest() {
				return dest;
			}

			public void setDest(String dest) {
				this.dest = dest;
			}

			public boolean isCaseSensitive() {
				return caseSensitive;
			}

			public void setCaseSensitive(boolean caseSensitive) {
				this.caseSensitive = caseSensitive;
			}

		}

	}

}
