/*
 * Carries a peer's uuid, availability and address as plain strings beside the name kept by
 * NtapObject. Nothing here checks or converts them.
 */
package com.soltevo.offtap.data;

/**
 * A cluster peered with an admin vserver's cluster: name, uuid, availability and the first remote
 * address.
 */
public class NtapClusterPeer extends NtapObject {

	private static final long serialVersionUID = -2861305129478117210L;

	private String uuid;
	private String availability;
	private String address;

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String uuid) {
		this.uuid = uuid;
	}

	public String getAvailability() {
		return availability;
	}

	public void setAvailability(String availability) {
		this.availability = availability;
	}

	public String getAddress() {
		return address;
	}

	public void setAddress(String address) {
		this.address = address;
	}

	@Override
	public String toString() {
		// The name is read through getName, since NtapObject holds it.
		return "NtapClusterPeer[name=" + getName() + ", uuid=" + uuid + ", availability=" + availability
				+ ", address=" + address + "]";
	}
}
