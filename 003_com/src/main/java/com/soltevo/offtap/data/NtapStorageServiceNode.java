/*
 * NtapStorageServiceNode extends NtapObject with its own id, a provisioning policy and a vFiler
 * template, each kept as both a name and an id, plus a list of resource pools. The class is a
 * plain holder: setters fill in the fields, and toString reports all of them together with the
 * name inherited from NtapObject. It does not override equals or hashCode.
 */
package com.soltevo.offtap.data;

import java.util.List;

public class NtapStorageServiceNode extends NtapObject {
	
	/**
	 * This id is stored separately from the name that getName returns, and the two are not linked
	 * in any way.
	 */
	private String id;
	private String provisioningPolicyName;
	private String provisioningPolicyId;
	/**
	 * Has no default value, so it stays null until setResourcePools is called. The getter then
	 * returns that same list.
	 */
	private List<NtapResourcePool> resourcePools;
	private String vfilerTemplateName;
	private String vfilerTemplateId;
	
	public String getId() {
		return id;
	}
	
	public void setId(String id) {
		this.id = id;
	}
	
	public String getProvisioningPolicyName() {
		return provisioningPolicyName;
	}
	
	public void setProvisioningPolicyName(String provisioningPolicyName) {
		this.provisioningPolicyName = provisioningPolicyName;
	}
	
	public String getProvisioningPolicyId() {
		return provisioningPolicyId;
	}
	
	public void setProvisioningPolicyId(String provisioningPolicyId) {
		this.provisioningPolicyId = provisioningPolicyId;
	}
	
	public List<NtapResourcePool> getResourcePools() {
		return resourcePools;
	}
	
	public void setResourcePools(List<NtapResourcePool> resourcePools) {
		this.resourcePools = resourcePools;
	}
	
	public String getVfilerTemplateName() {
		return vfilerTemplateName;
	}
	
	public void setVfilerTemplateName(String vfilerTemplateName) {
		this.vfilerTemplateName = vfilerTemplateName;
	}
	
	public String getVfilerTemplateId() {
		return vfilerTemplateId;
	}
	
	public void setVfilerTemplateId(String vfilerTemplateId) {
		this.vfilerTemplateId = vfilerTemplateId;
	}

	@Override
	public String toString() {
		// Every field is appended even when it is null, and prints as "null" in that case. The
		// resource pools come from the list's own toString, which shows each pool's toString
		// inside brackets.
		StringBuilder builder = new StringBuilder();
		builder.append("NtapStorageServiceNode [id=");
		builder.append(id);
		builder.append(", name=");
		builder.append(this.getName());
		builder.append(", provisioningPolicyId=");
		builder.append(provisioningPolicyId);
		builder.append(", provisioningPolicyName=");
		builder.append(provisioningPolicyName);
		builder.append(", vfilerTemplateId=");
		builder.append(vfilerTemplateId);
		builder.append(", vfilerTemplateName=");
		builder.append(vfilerTemplateName);
		builder.append(", resourcePools=");
		builder.append(resourcePools);
		builder.append("]");
		return builder.toString();
	}
}
