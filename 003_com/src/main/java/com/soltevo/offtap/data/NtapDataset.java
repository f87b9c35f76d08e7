/*
 * Holds a dataset's fields as they are read elsewhere; because it keeps NtapObject's equals and
 * hashCode, two datasets with the same name compare equal even when their ids differ.
 */
package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A dataset on a DFM server: name, id, description, owner, the storage service and vfiler it was
 * provisioned with, and the names of its members (volumes, qtrees, LUNs).
 */
public class NtapDataset extends NtapObject {

	private static final long serialVersionUID = -1086571412394573014L;

	private String id;
	private String description;
	private String owner;
	private String storageServiceName;
	private String vfilerName;
	/**
	 * Starts as an empty list and has no setter, so callers add members through the list that
	 * getMembers returns.
	 */
	private List<String> members = new ArrayList<String>();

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

	public String getOwner() {
		return owner;
	}

	public void setOwner(String owner) {
		this.owner = owner;
	}

	public String getStorageServiceName() {
		return storageServiceName;
	}

	public void setStorageServiceName(String storageServiceName) {
		this.storageServiceName = storageServiceName;
	}

	public String getVfilerName() {
		return vfilerName;
	}

	public void setVfilerName(String vfilerName) {
		this.vfilerName = vfilerName;
	}

	/**
	 * Returns the live list rather than a copy, so any change a caller makes alters this dataset
	 * and what toString prints.
	 */
	public List<String> getMembers() {
		return members;
	}

	@Override
	public String toString() {
		// Puts the inherited name between id and description, and prints members in the list's own
		// form, for example [vol1, vol2].
		return "NtapDataset [id=" + id + ", name=" + getName() + ", description=" + description + ", owner=" + owner
				+ ", storageServiceName=" + storageServiceName + ", vfilerName=" + vfilerName + ", members=" + members
				+ "]";
	}
}
