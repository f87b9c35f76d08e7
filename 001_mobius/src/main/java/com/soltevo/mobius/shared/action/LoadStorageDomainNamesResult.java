package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.data.StorageDomainDto;

import java.util.List;

/**
 * Holds four lists, each of which may be null. They are kept and returned by reference, so a
 * change made through a getter is seen by every holder.
 */
public class LoadStorageDomainNamesResult implements Result {
	/* Serialized. */
	private List<String> storageDomains;
	
	/**
	 * The private constructor does not clear this, but it starts null by field default like the
	 * others.
	 */
	private List<String> dcWithDomain;
	
	/**
	 * NetApp iso storage domains, 
	 */
	private List<StorageDomainDto> isoStorageDomains;
	
    private List<StorageDomainDto> exportStorageDomains;
	
	/**
	 * Default constructor, for serialization only
	 */
	@SuppressWarnings("unused")
	private LoadStorageDomainNamesResult() {
		storageDomains = null;
		isoStorageDomains = null;	
		exportStorageDomains = null;
	}
	
	
	/**
	 * Create a new result holding the loaded storage domains.
	 * 
	 * @param storageDomains - List of the storage domains names.
	 * @param exportStorageDomains - List of the export storage domains.
	 * @param isoStorageDomains - List of the ISO storage domains.
	 * @param dcWithDomain - List of the data centers with a domain.
	 */
	public LoadStorageDomainNamesResult(List<String> storageDomains, List<StorageDomainDto> exportStorageDomains,
			List<StorageDomainDto> isoStorageDomains, List<String> dcWithDomain) {
		
		// Parameters come export first, then ISO. Both are List<StorageDomainDto>, so swapped
		// arguments at a call site still compile.
		this.storageDomains = storageDomains;		
		this.exportStorageDomains = exportStorageDomains;
		this.isoStorageDomains = isoStorageDomains;
		this.dcWithDomain = dcWithDomain;
	}

	/**
	 * @return the storageDomains
	 */
	public List<String> getStorageDomains() {
		return storageDomains;
	}

	/**
	 * @return the isoStorageDomains
	 */
	public List<StorageDomainDto> getIsoStorageDomains() {
		return isoStorageDomains;
	}
	
	/**
	 * @return the export storage domains
	 */
	public List<StorageDomainDto> getExportStorageDomains() {
		return exportStorageDomains;
	}
	
	/**
	 * @return the dcWithDomain
	 */
	public List<String> getDataCentersWithDomain() {
		return dcWithDomain;
	}
}
