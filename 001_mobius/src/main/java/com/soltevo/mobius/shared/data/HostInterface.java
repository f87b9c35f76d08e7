package com.soltevo.mobius.shared.data;

import com.google.gwt.user.client.rpc.IsSerializable;

import java.io.Serializable;

/**
 * An address of a host's network card with its netmask.
 */
public class HostInterface implements Serializable, IsSerializable {
	private static final long serialVersionUID = 4361874291385719950L;

	private String address;
	private String netmask;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private HostInterface() {
	}

	public HostInterface(String address, String netmask) {
		this.address = address;
		this.netmask = netmask;
	}

	public String getAddress() {
		return address;
	}

	public String getNetmask() {
		return netmask;
	}
}
