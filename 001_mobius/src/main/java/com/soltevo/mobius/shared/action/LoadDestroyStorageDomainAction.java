package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Loads the storage domain to destroy and the virtual machines on it.
 */
public class LoadDestroyStorageDomainAction extends UnsecuredActionImpl<LoadDestroyStorageDomainActionResult> {
	private RHEVServerInfo serverInfo;
	private String domainId;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private LoadDestroyStorageDomainAction() {
	}

	public LoadDestroyStorageDomainAction(RHEVServerInfo serverInfo, String domainId) {
		this.serverInfo = serverInfo;
		this.domainId = domainId;
	}

	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	/**
	 * @return the domainId
	 */
	public String getDomainId() {
		return domainId;
	}

	@Override
	public String toString() {
		return Utils.getSimpleName(LoadDestroyStorageDomainAction.class) + ": serverInfo = " + serverInfo + ", domainId = " + domainId;
	}
}
