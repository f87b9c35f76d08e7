package com.soltevo.mobius.shared.data;

/**
 * A virtual machine that lives on a storage domain, with its state.
 */
public class StorageDomainVMDto extends NamedResourceDto {
	private static final long serialVersionUID = -1350853170405779245L;

	private String state;

	public String getState() {
		return state;
	}

	public void setState(String state) {
		this.state = state;
	}
}
