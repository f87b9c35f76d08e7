/*
 * Wraps the list of controllers sent back to the client. The field is declared as a concrete
 * ArrayList, while the getter exposes it as a List. The getter returns the stored list itself, so
 * changes made to it affect this result.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.data.ProvisioningController;

import java.util.ArrayList;
import java.util.List;

/**
 * Returns the known controllers.
 */
public class LoadControllersActionResult implements Result {
	private ArrayList<ProvisioningController> controllerList;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private LoadControllersActionResult() {
	}

	public LoadControllersActionResult(ArrayList<ProvisioningController> controllerList) {
		this.controllerList = controllerList;
	}

	/**
	 * @return the controllerList
	 */
	public List<ProvisioningController> getControllerList() {
		return controllerList;
	}
}
