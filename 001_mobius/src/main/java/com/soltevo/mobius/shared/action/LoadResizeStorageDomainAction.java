package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Loads the storage domain to resize, its volume and the size limits.
 */
public class LoadResizeStorageDomainAction extends UnsecuredActionImpl<LoadResizeStorageDomainActionResult> {
	private RHEVServerInfo serverInfo;
	private String domainId;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private LoadResizeStorageDomainAction() {
	}

	public LoadResizeStorageDomainAction(RHEVServerInfo serverInfo, String domainId) {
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
		return Utils.getSimpleName(LoadResizeStorageDomainAction.class) + ": serverInfo = " + serverInfo + ", domainId = " + domainId;
	}
}
