/*
 * Confirms that a username and password match the ones stored for a controller. The controller
 * must be verified first. Both values are then compared by exact, case-sensitive equality, and
 * either mismatch fails with the same invalid credentials message. Success returns an empty
 * result.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.ConfirmCredentialsAction;
import com.soltevo.mobius.shared.action.ConfirmCredentialsActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;

public class ConfirmCredentialsActionHandler implements ActionHandler<ConfirmCredentialsAction, ConfirmCredentialsActionResult> {
	private final ControllerManagerInstance manager;

	@Inject
	public ConfirmCredentialsActionHandler(ControllerManagerInstance manager) {
		this.manager = manager;
	}

	@Override
	public ConfirmCredentialsActionResult execute(ConfirmCredentialsAction action, ExecutionContext context) throws VSCActionException {
		// An unverified controller fails here, before any credential is compared.
		ProvisioningController controller = this.manager.getController(action.getControllerId());
		if (!controller.isVerified())
			throw new VSCActionException(Messages.getString(MessageKey.invalidControllerInfoOnFile));

		if (!action.getUsername().equals(controller.getModel().getConnectUserName()) 
				|| !action.getPassword().equals(controller.getModel().getConnectPassword()))
			throw new VSCActionException(Messages.getString(MessageKey.invalidControllerCredentials));

		ConfirmCredentialsActionResult result = new ConfirmCredentialsActionResult();
		return result;
	}

	@Override
	public void undo(ConfirmCredentialsAction action, ConfirmCredentialsActionResult result, ExecutionContext context) throws VSCActionException {}

	public Class<ConfirmCredentialsAction> getActionType() {
		return ConfirmCredentialsAction.class;
	}

}
