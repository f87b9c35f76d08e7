/*
 * Dispatch action that names, by id, the storage domain to destroy, together with the server info
 * it is reached through. The values are set once by the public constructor; the private one is
 * used only by serialization.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Destroys a storage domain and the volume behind it.
 */
public class DestroyStorageDomainAction extends UnsecuredActionImpl<DestroyStorageDomainActionResult> {
	private RHEVServerInfo serverInfo;
	private String domainId;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private DestroyStorageDomainAction() {
	}

	public DestroyStorageDomainAction(RHEVServerInfo serverInfo, String domainId) {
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
		// Shows the server info and the domain id for logging.
		return Utils.getSimpleName(DestroyStorageDomainAction.class) + ": serverInfo = " + serverInfo + ", domainId = " + domainId;
	}
}
