package com.soltevo.offtap.data;

/**
 * A Fibre Channel target adapter: adds the port name (WWPN) to NtapAdapter.
 */
public class NtapFcpAdapter extends NtapAdapter {

	private static final long serialVersionUID = -1954716380428869752L;

	private String port;

	public String getPort() {
		return port;
	}

	public void setPort(String port) {
		this.port = port;
	}

	@Override
	public String toString() {
		return "NtapFcpAdapter[name=" + getName() + ", port=" + port + ", state=" + getState()
				+ ", initiators=" + getInitiators() + "]";
	}
}
