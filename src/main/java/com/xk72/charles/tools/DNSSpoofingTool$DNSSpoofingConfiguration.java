package com.xk72.charles.tools;

import com.xk72.charles.tools.lib.EnabledToolConfiguration;

import java.util.ArrayList;
import java.util.List;

public class DNSSpoofingTool$DNSSpoofingConfiguration extends EnabledToolConfiguration {

	private List<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> spoofs = new ArrayList<>();

	public List<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> getSpoofs() {
		return spoofs;
	}

	public void setSpoofs(List<DNSSpoofingTool$DNSSpoofingConfiguration$DNSSpoof> spoofs) {
		this.spoofs = spoofs;
	}

}
