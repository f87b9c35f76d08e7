package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.data.DeduplicationDto;
import com.soltevo.mobius.shared.util.Utils;

import java.io.Serializable;

/**
 * Data members for sending the dedup settings for all volumes under a storage
 * domain
 */
public class LoadDedupActionResult implements Serializable, Result {
	/**
	 * Fixed version ID for Java serialization. Keep it unless the serialized form changes
	 * incompatibly.
	 */
	private static final long serialVersionUID = 8003187130324264984L;
	/* Serialized */
	private DeduplicationDto deduplicationConfigurationDto;
	
	/**
	 * For serialization only
	 */
	protected LoadDedupActionResult() {
	}
	/**
	 * Constructor for LoadDedupActionResult
	 * 
	 * @param deduplicationConfigurationDto
	 */
	public LoadDedupActionResult(DeduplicationDto deduplicationConfigurationDto) {
		this.deduplicationConfigurationDto = deduplicationConfigurationDto;
	}
	
	/**
	 * DedupConfiguration for the list of VolumeDto that belong to a storage
	 * domain
	 */
	public DeduplicationDto getConfiguration() {
		return deduplicationConfigurationDto;
	}
	
	@Override
	public String toString() {
		// Concatenates the DTO, so a result that holds null renders it as "null",
		// including after the serialization constructor.
		return Utils.getSimpleName(LoadDedupActionResult.class)
				+ ": dedupDto = "	+ deduplicationConfigurationDto;		
	}
}
