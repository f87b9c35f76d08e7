/*
 * Asks for version details tied to one server and is answered by a GetVersionInfoActionResult
 * carrying a VersionInfoDto. The only state is serverInfo, which drives equals and hashCode.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

public class GetVersionInfoAction extends UnsecuredActionImpl<GetVersionInfoActionResult> {
	private RHEVServerInfo serverInfo;

	@SuppressWarnings("unused")
	protected GetVersionInfoAction() {}
	
	public GetVersionInfoAction(RHEVServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}
	
	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof GetVersionInfoAction)) {
			GetVersionInfoAction other = (GetVersionInfoAction) obj;
			if (Utils.eq(other.serverInfo, serverInfo)) {
				return true;
			}
		}
		return false;
	}
	
	@Override
	public int hashCode() {
		// The hash is 31 plus the serverInfo hash, or just 31 when serverInfo is null.
		int hash = 31;
		if (serverInfo != null) {
			hash += serverInfo.hashCode();
		}
		return hash;
	}

	/**
	 * Reports the action as not needing a secured dispatch.
	 */
	@Override
	public boolean isSecured() {
		return false;
	}
}
