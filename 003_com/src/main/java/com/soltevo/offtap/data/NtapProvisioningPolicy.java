package com.soltevo.offtap.data;

/**
 * A provisioning policy on a DFM server: name, id, description and the storage type it
 * provisions (for example "nas" or "san").
 */
public class NtapProvisioningPolicy extends NtapObject {

	private static final long serialVersionUID = -6542130722985417311L;

	private String id;
	private String description;
	private String storageType;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public String getStorageType() {
		return storageType;
	}

	public void setStorageType(String storageType) {
		this.storageType = storageType;
	}

	@Override
	public String toString() {
		return "NtapProvisioningPolicy [id=" + id + ", name=" + getName() + ", description=" + description
				+ ", storageType=" + storageType + "]";
	}
}
