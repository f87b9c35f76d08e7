/*
 * Requests an analysis of exports for one server, answered by an AnalyzeExportsActionResult that
 * lists UpdateExportDto entries. The serverInfo and the rhevMServer string set in the constructor
 * together make up the action's identity for equals and hashCode.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

public class AnalyzeExportsAction extends UnsecuredActionImpl<AnalyzeExportsActionResult> {
	private RHEVServerInfo serverInfo;
	private String rhevMServer;

	@SuppressWarnings("unused")
	protected AnalyzeExportsAction() {}

	public AnalyzeExportsAction(RHEVServerInfo serverInfo, String rhevMServer) {
		this.serverInfo = serverInfo;
		this.rhevMServer = rhevMServer;
	}

	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	public String getRHEVMServer() {
		return rhevMServer;
	}

	@Override
	public String toString() {
		// The text form shows only serverInfo; rhevMServer is left out even though equals compares
		// it.
		return Utils.getSimpleName(AnalyzeExportsAction.class) + ": ServerInfo: " + serverInfo;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof AnalyzeExportsAction)) {
			AnalyzeExportsAction other = (AnalyzeExportsAction) obj;
			if (Utils.eq(other.serverInfo, serverInfo) && Utils.eq(other.rhevMServer, rhevMServer)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		return Utils.hash(serverInfo, rhevMServer);
	}
}
