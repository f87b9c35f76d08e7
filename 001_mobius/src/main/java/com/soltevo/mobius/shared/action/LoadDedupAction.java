package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Data members for loading all the dedup settings for all volumes under a
 * storage domain
 */
public class LoadDedupAction extends UnsecuredActionImpl<LoadDedupActionResult> {
	/* Serialized. */
	private String storageDomainId;

	/**
	 * Together with storageDomainId, this field alone decides equality and the hash.
	 */
	private RHEVServerInfo serverInfo;

	/**
	 * Only serialization can make public
	 */
	@SuppressWarnings("unused")
	private LoadDedupAction() {
	}
	/**
	 * Constructor for LoadDedupAction
	 * 
	 * @param storageDomainId
	 * @param serverInfo
	 */
	public LoadDedupAction(String storageDomainId, RHEVServerInfo serverInfo) {
		this.serverInfo = serverInfo;
		this.storageDomainId = storageDomainId;

	}

	/**
	 * storage domain's Id
	 * 
	 * @return storageDomainId
	 */
	public String getStorageDomainId() {
		return storageDomainId;
	}

	/**
	 * RHEV server information of the storage domain
	 * 
	 * @return serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public boolean equals(Object obj) {
		if (obj instanceof LoadDedupAction) {
			LoadDedupAction other = (LoadDedupAction) obj;
			// Both fields must match for the actions to be equal.
			if (Utils.eq(other.storageDomainId, storageDomainId)
					&& Utils.eq(other.serverInfo, serverInfo)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Seed 37 plus the hash of each non-null field, so both null gives 37. The sum may wrap
		// past the int range, which does no harm to hashing.
		int hash = 37;
		if (storageDomainId != null) {
			hash += storageDomainId.hashCode();
		}
		if (serverInfo != null) {
			hash += serverInfo.hashCode();
		}
		return hash;
	}
}
