package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.data.StorageDomainDto;
import com.soltevo.mobius.shared.data.StorageDomainVMDto;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the storage domain to destroy, the virtual machines on it and any problem found while loading.
 */
public class LoadDestroyStorageDomainActionResult implements Result {
	private StorageDomainDto storageDomain;
	private ArrayList<StorageDomainVMDto> vms;
	private String problemLoading;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private LoadDestroyStorageDomainActionResult() {
	}

	public LoadDestroyStorageDomainActionResult(StorageDomainDto storageDomain, ArrayList<StorageDomainVMDto> vms, String problemLoading) {
		this.storageDomain = storageDomain;
		this.vms = vms;
		this.problemLoading = problemLoading;
	}

	/**
	 * @return the storageDomain
	 */
	public StorageDomainDto getStorageDomain() {
		return storageDomain;
	}

	/**
	 * @return the vms
	 */
	public List<StorageDomainVMDto> getVms() {
		return vms;
	}

	/**
	 * @return the problemLoading
	 */
	public String getProblemLoading() {
		return problemLoading;
	}
}
