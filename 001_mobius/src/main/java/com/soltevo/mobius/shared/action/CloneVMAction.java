package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Clones the virtual machine or template described by the model.
 */
public class CloneVMAction extends UnsecuredActionImpl<CloneVMActionResult> {
	private RHEVServerInfo serverInfo;
	private CloningModel model;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private CloneVMAction() {
	}

	public CloneVMAction(RHEVServerInfo serverInfo, CloningModel model) {
		this.serverInfo = serverInfo;
		this.model = model;
	}

	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	/**
	 * @return the model
	 */
	public CloningModel getModel() {
		return model;
	}

	@Override
	public String toString() {
		return Utils.getSimpleName(CloneVMAction.class) + ": serverInfo = " + serverInfo + ", model = " + model;
	}
}
