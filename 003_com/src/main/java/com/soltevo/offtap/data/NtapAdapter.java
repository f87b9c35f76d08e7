package com.soltevo.offtap.data;

import java.util.HashSet;
import java.util.Set;

/**
 * A SCSI target adapter (iSCSI here; NtapFcpAdapter adds the FC port): its name, state and the
 * initiators logged in to it.
 */
public class NtapAdapter extends NtapObject {

	private static final long serialVersionUID = 6075472217513896301L;

	private String state;
	private Set<String> initiators = new HashSet<String>();

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}

	/**
	 * Returns the live set, which starts empty rather than null.
	 */
	public Set<String> getInitiators() {
		return initiators;
	}

	public void setInitiators(Set<String> initiators) {
		this.initiators = initiators;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[name=" + getName() + ", state=" + state + ", initiators=" + initiators + "]";
	}
}
