/*
 * Holds a port set's type, its port names and the names of the igroups bound to it. Both lists
 * start empty so they can be appended to without null checks, and each setter replaces the list
 * reference with the caller's own.
 */
package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.List;

public class NtapPortSet extends NtapObject {

	private String portsetType;
	private List<String> portNames;
	private List<String> igroupNames;

	public NtapPortSet() {
		portNames = new ArrayList<>();
		igroupNames = new ArrayList<>();
	}

	public String getPortsetType() {
		return portsetType;
	}

	public void setPortsetType(String portsetType) {
		this.portsetType = portsetType;
	}

	public List<String> getPortNames() {
		return portNames;
	}

	/**
	 * Storing the caller's list means later changes by the caller show here, and null undoes the
	 * empty-list default.
	 */
	public void setPortNames(List<String> portNames) {
		this.portNames = portNames;
	}

	public List<String> getIgroupNames() {
		return igroupNames;
	}

	public void setIgroupNames(List<String> igroupNames) {
		this.igroupNames = igroupNames;
	}

}
