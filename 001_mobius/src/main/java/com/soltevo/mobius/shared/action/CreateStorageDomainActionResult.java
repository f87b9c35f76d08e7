package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;

/**
 * Returns the name of the storage domain that was created.
 */
public class CreateStorageDomainActionResult implements Result {
	private String domainName;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private CreateStorageDomainActionResult() {
	}

	public CreateStorageDomainActionResult(String domainName) {
		this.domainName = domainName;
	}

	/**
	 * @return the domainName
	 */
	public String getDomainName() {
		return domainName;
	}
}
