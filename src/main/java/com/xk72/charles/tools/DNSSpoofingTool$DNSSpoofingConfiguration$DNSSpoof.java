package com.xk72.charles.tools;

import com.xk72.net.Location;
import com.xk72.net.LocationPattern;

public class DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof extends LocationPattern {

	private String name, address;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
		setLocation(new Location(name));
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

}
