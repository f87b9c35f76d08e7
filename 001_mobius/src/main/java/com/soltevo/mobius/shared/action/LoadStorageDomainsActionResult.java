package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.data.StorageDomainDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the storage domains that live on the controllers.
 */
public class LoadStorageDomainsActionResult implements Result {
	private ArrayList<StorageDomainDto> storageDomains;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private LoadStorageDomainsActionResult() {
	}

	public LoadStorageDomainsActionResult(ArrayList<StorageDomainDto> storageDomains) {
		this.storageDomains = storageDomains;
	}

	/**
	 * @return the storageDomains
	 */
	public List<StorageDomainDto> getStorageDomains() {
		return storageDomains;
	}
}
