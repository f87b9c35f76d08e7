package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.data.ProvisioningController;

/**
 * Returns the controller that was added.
 */
public class AddControllerActionResult implements Result {
	private ProvisioningController controller;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private AddControllerActionResult() {
	}

	public AddControllerActionResult(ProvisioningController controller) {
		this.controller = controller;
	}

	/**
	 * @return the controller
	 */
	public ProvisioningController getController() {
		return controller;
	}
}
