package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Loads the names of all storage domains, and the ISO and export domains.
 */
public class LoadStorageDomainNames extends UnsecuredActionImpl<LoadStorageDomainNamesResult> {
	private RHEVServerInfo serverInfo;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private LoadStorageDomainNames() {
	}

	public LoadStorageDomainNames(RHEVServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public String toString() {
		return Utils.getSimpleName(LoadStorageDomainNames.class) + ": serverInfo = " + serverInfo;
	}
}
