package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.data.NtapVolumeDto;
import com.soltevo.mobius.shared.data.StorageDomainDto;

/**
 * Return the storage domain and volume to be resized, together with the
 * maximum and minimum size allowed.
 */
public class LoadResizeStorageDomainActionResult implements Result {
	/* Serialized. */
	private StorageDomainDto storageDomain;
	private NtapVolumeDto volume;
	/**
	 * Stored exactly as passed. Nothing here checks that minSize does not exceed maxSize, and no
	 * unit is attached.
	 */
	private long maxSize;
	private long minSize;
	
	/**
	 * Provide default constructor for serialization only.
	 */
	protected LoadResizeStorageDomainActionResult() {
	}
	
	/**
	 * Construct the ActionResult using data provided.
	 * Sanity checking should be done before invoking this to ensure data consistency.
	 * @param storageDomain - Containing the storage domain and controller being used.
	 * @param volume - The volume to be resized.
	 * @param maxSize - the maximum size.
	 * @param minSize - the minimum size.
	 */
	public LoadResizeStorageDomainActionResult(StorageDomainDto storageDomain,
			NtapVolumeDto volume, long maxSize, long minSize) {
		// No validation happens here, so consistency between the domain, the volume and the size
		// bounds rests with the caller.
		this.storageDomain = storageDomain;
		this.volume = volume;
		this.maxSize = maxSize;
		this.minSize = minSize;
	}

	/**
	 * @return the storage domain
	 */
	public StorageDomainDto getStorageDomain() {
		return storageDomain;
	}

	/**
	 * @return the volume
	 */
	public NtapVolumeDto getVolume() {
		return volume;
	}

	/**
	 * @return the maxSize
	 */
	public long getMaxSize() {
		return maxSize;
	}
	
	/**
	 * @return the minSize
	 */
	public long getMinSize() {
		return minSize;
	}
}
