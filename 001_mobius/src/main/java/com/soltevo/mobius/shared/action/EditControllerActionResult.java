package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.data.ProvisioningController;

/**
 * Returns the controller as it is after the edit.
 */
public class EditControllerActionResult implements Result {
	private ProvisioningController controller;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private EditControllerActionResult() {
	}

	public EditControllerActionResult(ProvisioningController controller) {
		this.controller = controller;
	}

	/**
	 * @return the controller
	 */
	public ProvisioningController getController() {
		return controller;
	}
}
