package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Load all data center names. This is an unsecured action.
 */
public class LoadDataCentersAction extends UnsecuredActionImpl<LoadDataCentersActionResult> {
	/* Serialized. */
	private RHEVServerInfo serverInfo;
	/**
	 * Sent with the request and may be null. Like isTemplate, it is left at its field default by
	 * the serialization constructor.
	 */
	private String vmContext;
	private boolean isTemplate;
	/**
	 * Default constructor, required for GWT serialization for the BeanMapper
	 */
	protected LoadDataCentersAction() {
		// Only serverInfo is set explicitly. vmContext starts null and isTemplate false by field
		// defaults.
		serverInfo = null;
	}
	
	/**
	 * Create a new action to obtain the list of data centers. This action does not require a logged in user.
	 * @param serverInfo - the RHEV server connection information
	 * @param vmContext - the context the data centers are loaded for
	 */
	public LoadDataCentersAction(RHEVServerInfo serverInfo, String vmContext) {
		this.serverInfo = serverInfo;
		this.vmContext = vmContext;
		// The two-argument form always asks for a VM, never a template.
		this.isTemplate = false;  // template is by default false
	}
	
	/**
	 * Create a new action to obtain the list of data centers. This action does not require a logged in user.
	 * @param serverInfo - the RHEV server connection information
	 * @param vmContext - the context the data centers are loaded for
	 * @param isTemplate - true indicates a template, false indicates a VM
	 */
	public LoadDataCentersAction(RHEVServerInfo serverInfo, String vmContext, boolean isTemplate) {
		this.serverInfo = serverInfo;
		this.vmContext = vmContext;
		this.isTemplate = isTemplate;
	}
	
	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	/**
	 * @return the vmContext
	 */
	public String getVMContext() {
		return vmContext;
	}
	
	/**
	 * @return the isTemplate
	 */
	public boolean isTemplate() {
		return isTemplate;
	}

	@Override
	public String toString() {
		// Prints all three fields. serverInfo is rendered through its own toString.
		return Utils.getSimpleName(LoadDataCentersAction.class)
				+ ": serverInfo = " + serverInfo
				+ ", vmContext = " + vmContext
				+ ", isTemplate = " + isTemplate;
	}

}
