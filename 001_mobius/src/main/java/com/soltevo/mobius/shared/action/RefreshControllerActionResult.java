package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.data.ProvisioningController;

/**
 * Returns the most up to date ProvisioningController.
 */
public class RefreshControllerActionResult implements Result {

	/* instance data */
	private ProvisioningController controller;

	/**
	 * Constructor to create the result.
	 */
	public RefreshControllerActionResult() {
		// Required by GWT dispatch
	}
	
	/**
	 * Constructor to create the result.
	 */
	public RefreshControllerActionResult(ProvisioningController controller) {
		// May be null. The public no-argument constructor also leaves it null.
		this.controller = controller;
	}

	/**
	 * @return the controller
	 */
	public ProvisioningController getController() {
		return controller;
	}
}
