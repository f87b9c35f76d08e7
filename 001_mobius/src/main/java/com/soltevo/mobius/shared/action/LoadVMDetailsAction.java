package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Loads the details of the virtual machine or template to clone.
 */
public class LoadVMDetailsAction extends UnsecuredActionImpl<LoadVMDetailsActionResult> {
	private String vmId;
	private boolean template;
	private RHEVServerInfo serverInfo;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private LoadVMDetailsAction() {
	}

	public LoadVMDetailsAction(String vmId, boolean template, RHEVServerInfo serverInfo) {
		this.vmId = vmId;
		this.template = template;
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the vmId
	 */
	public String getVMId() {
		return vmId;
	}

	/**
	 * @return the template
	 */
	public boolean isTemplate() {
		return template;
	}

	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public String toString() {
		return Utils.getSimpleName(LoadVMDetailsAction.class) + ": vmId = " + vmId + ", template = " + template + ", serverInfo = " + serverInfo;
	}
}
