package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;

/**
 * This class represents the export action to be taken across the entire to export all logs.
 *
 */
public class ExportLogsAction extends UnsecuredActionImpl<ExportLogsActionResult> {
	private RHEVServerInfo serverInfo;

	/**
	 * Public no-argument form; serverInfo stays null until the other constructor is used.
	 */
	@SuppressWarnings("unused")
	public ExportLogsAction() {
	}

	public ExportLogsAction(RHEVServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}


}
