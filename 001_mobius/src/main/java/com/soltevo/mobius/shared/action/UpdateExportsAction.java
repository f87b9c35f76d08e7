package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.data.UpdateExportDto;

import java.util.ArrayList;

/**
 * Update the exports of a number of volumes on a controller.
 */
public class UpdateExportsAction extends UnsecuredActionImpl<UpdateExportsActionResult> {
	/* Serialized. */
	private ArrayList<UpdateExportDto> updateExports;
	/**
	 * The constructor takes serverInfo first, the reverse of the field order.
	 */
	private RHEVServerInfo serverInfo;
	
	/**
	 * GWT serialization.
	 */
	@SuppressWarnings("unused")
	protected UpdateExportsAction() {
		this.updateExports = null;
		this.serverInfo = null;
	}
	
	/**
	 * Update a number of volumes on a controller to perform the action.
	 * @param updateExports - volumes to update on the controller.
	 * @param serverInfo - to connect to regarding the controller's volumes.
	 */
	public UpdateExportsAction(RHEVServerInfo serverInfo, 
			ArrayList<UpdateExportDto> updateExports) {
		// The list may be null and is kept by reference, so later changes the caller makes to it
		// show up in the action.
		this.updateExports = updateExports;
		this.serverInfo = serverInfo;
	}
	
	/**
	 * @return the updateExports
	 */
	public ArrayList<UpdateExportDto> getUpdateExports() {
		return updateExports;
	}

	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}	
}
