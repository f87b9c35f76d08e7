package com.soltevo.mobius.shared.data;

/**
 * What a controller may be used for; the ids are stored in the controller's configuration.
 */
public enum ProvisioningPrivilege {
	CREATE_STORAGE("createStorage"),
	CREATE_CLONES("createClones");

	private final String id;

	private ProvisioningPrivilege(String id) {
		this.id = id;
	}

	public String getId() {
		return id;
	}
}
