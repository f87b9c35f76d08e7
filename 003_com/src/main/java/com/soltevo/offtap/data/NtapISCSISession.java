/*
 * NtapISCSISession adds to NtapObject an initiator's node name and alias and the list of its iSCSI
 * connections, all set and read through plain accessors.
 */
package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.List;

public class NtapISCSISession extends NtapObject {

	private String initiatorNodeName;
	private String initiatorAlias;
	/**
	 * Starts empty rather than null. The getter returns this same list, so callers can append
	 * connections to it directly.
	 */
	private List<NtapISCSIConnection> iscsiConnections = new ArrayList<NtapISCSIConnection>();

	public NtapISCSISession() {
	}

	public String getInitiatorNodeName() {
		return initiatorNodeName;
	}

	public void setInitiatorNodeName(String initiatorNodeName) {
		this.initiatorNodeName = initiatorNodeName;
	}

	public String getInitiatorAlias() {
		return initiatorAlias;
	}

	public void setInitiatorAlias(String initiatorAlias) {
		this.initiatorAlias = initiatorAlias;
	}

	public List<NtapISCSIConnection> getIscsiConnections() {
		return iscsiConnections;
	}

	public void setIscsiConnections(List<NtapISCSIConnection> iscsiConnections) {
		this.iscsiConnections = iscsiConnections;
	}

}
