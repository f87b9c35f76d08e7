/*
 * Holds a storage service and its nodes. Setters fill it, and getters return what was set, with no
 * checks. The nodes list is kept and returned as the same reference, so a caller's changes show
 * through, and it is null until setNodes runs. Equality and hashing come from NtapObject, so
 * services compare by class and name, not by id.
 */
package com.soltevo.offtap.data;

import java.util.List;

/**
 * A storage service on a DFM server: name, id, description, its protection policy and one node
 * per protection-policy node (primary, backup, mirror...).
 */
public class NtapStorageService extends NtapObject {

	private static final long serialVersionUID = 3325404779812745146L;

	private String id;
	private String description;
	private String protectionPolicyName;
	private String protectionPolicyId;
	private List<NtapStorageServiceNode> nodes;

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

	public String getProtectionPolicyName() {
		return protectionPolicyName;
	}

	public void setProtectionPolicyName(String protectionPolicyName) {
		this.protectionPolicyName = protectionPolicyName;
	}

	public String getProtectionPolicyId() {
		return protectionPolicyId;
	}

	public void setProtectionPolicyId(String protectionPolicyId) {
		this.protectionPolicyId = protectionPolicyId;
	}

	public List<NtapStorageServiceNode> getNodes() {
		return nodes;
	}

	public void setNodes(List<NtapStorageServiceNode> nodes) {
		this.nodes = nodes;
	}

	@Override
	public String toString() {
		// Prints the nodes through the list's own toString, so each node's toString appears inside
		// it. A null list prints as "null".
		return "NtapStorageService [id=" + id + ", name=" + getName() + ", description=" + description
				+ ", protectionPolicyId=" + protectionPolicyId + ", protectionPolicyName=" + protectionPolicyName
				+ ", nodes=" + nodes + "]";
	}
}
