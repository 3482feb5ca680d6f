/*
 * Filter tool whose settings are a list of host name and address pairs; its filter is a
 * DNSSpoofingFilter given this tool. Each pair is a LocationPattern whose location is rebuilt from
 * the name, so the usual location matching applies to it.
 */
package com.xk72.charles.tools;

import com.xk72.charles.CharlesContext;
import com.xk72.charles.config.Configuration;
import com.xk72.charles.tools.lib.EnabledToolConfiguration;
import com.xk72.net.Location;
import com.xk72.net.LocationPattern;

import java.util.ArrayList;
import java.util.List;

public class DNSSpoofingTool extends AbstractFilterTool {

	public DNSSpoofingTool() {
		// The name, and so the settings key, comes from the string bundle; a different translation
		// selects a different saved entry.
		super(CharlesContext.getInstance().getBundle().getString("tools.DNSSpoofing.name"));
	}

	protected CharlesToolFilter createFilter() {
		return new DNSSpoofingFilter(this);
	}

	public Class<? extends Configuration> getConfigurationClass() {
		return DNSSpoofingConfiguration.class;
	}

	public static class DNSSpoofingConfiguration extends EnabledToolConfiguration {

		private List<DNSSpoof> spoofs = new ArrayList<>();

		public List<DNSSpoof> getSpoofs() {
			return spoofs;
		}

		public void setSpoofs(List<DNSSpoof> spoofs) {
			this.spoofs = spoofs;
		}

		public static class DNSSpoof extends LocationPattern {

			private String name, address;

			public String getName() {
				return name;
			}

			public void setName(String name) {
				this.name = name;
				// The location is replaced whenever the name is set, including when XMLDecoder
				// loads an entry, so name and location stay in step.
				setLocation(new Location(name));
			}

			public String getAddress() {
				return address;
			}

			public void setAddress(String address) {
				this.address = address;
			}

		}

	}

}
