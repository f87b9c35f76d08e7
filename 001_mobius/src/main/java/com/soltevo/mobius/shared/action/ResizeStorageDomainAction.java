package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Resizes a storage domain to a new size in bytes.
 */
public class ResizeStorageDomainAction extends UnsecuredActionImpl<ResizeStorageDomainActionResult> {
	private RHEVServerInfo serverInfo;
	private String domainId;
	private long bytes;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private ResizeStorageDomainAction() {
	}

	public ResizeStorageDomainAction(RHEVServerInfo serverInfo, String domainId, long bytes) {
		this.serverInfo = serverInfo;
		this.domainId = domainId;
		this.bytes = bytes;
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

	/**
	 * @return the bytes
	 */
	public long getBytes() {
		return bytes;
	}

	@Override
	public String toString() {
		return Utils.getSimpleName(ResizeStorageDomainAction.class) + ": serverInfo = " + serverInfo + ", domainId = " + domainId + ", bytes = " + bytes;
	}
}
