package com.soltevo.offtap.data;

/**
 * A resource pool on a DFM server, as a storage service node refers to it: its name and id.
 */
public class NtapResourcePool extends NtapObject {

	private static final long serialVersionUID = 8120398342671734950L;

	private String id;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String toString() {
		return "NtapResourcePool [id=" + id + ", name=" + getName() + "]";
	}
}
