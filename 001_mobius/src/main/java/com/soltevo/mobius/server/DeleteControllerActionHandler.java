/*
 * Deletes the controllers named in a request and reports which ids were deleted and which failed.
 * It first opens an RHEV connection from the request's server info and stops with a
 * VSCActionException if that fails, so nothing is deleted without a working connection. The ids go
 * to the controller manager in one call. Successes are the requested ids minus the failures it
 * returns, and each failure is also logged as a warning.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.DeleteControllerAction;
import com.soltevo.mobius.shared.action.DeleteControllerActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;

import java.util.HashSet;
import java.util.Set;
import java.util.logging.Logger;

public class DeleteControllerActionHandler implements ActionHandler<DeleteControllerAction, DeleteControllerActionResult> {

	private ControllerManagerInstance controllerManager;
	private RHEVConnectionManager connectionManager;
	private static final String className = DeleteControllerActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(DeleteControllerActionHandler.class.getName());

	@Inject
	public DeleteControllerActionHandler(final ControllerManagerInstance controllerManager, final RHEVConnectionManager connectionManager) {
		this.controllerManager = controllerManager;
		this.connectionManager = connectionManager;
	}

	@Override
	public DeleteControllerActionResult execute(DeleteControllerAction action, ExecutionContext context) throws VSCActionException {
		logger.entering(className, "execute", action);
		try {
			// The connection itself is discarded; only whether it can be made matters here.
			this.connectionManager.createConnection(action.getServerInfo());
		} catch (RHEVConnectionException e) {
			throw new VSCActionException(e);
		}
		
		Set<ProvisioningController> controllers = action.getControllers();
		Set<String> successes = new HashSet<String>();
		Set<String> failures = new HashSet<String>();
		
		// A null controller set gives empty success and failure sets. Ids are collected in a set,
		// so a duplicate id is sent once. Example: ids {a, b, c} with failures {b} report
		// successes {a, c}.
		if(controllers != null) {
			for (ProvisioningController controller : controllers) {
				successes.add(controller.getId());
			}
			failures = this.controllerManager.deleteControllers(successes);
			successes.removeAll(failures);			
		}
		
		if (failures.size() > 0) {
			logger.warning(className + ".execute() failures:");
			for (String failure : failures) {
				logger.warning(failure);
			}
		}
		
		DeleteControllerActionResult result = new DeleteControllerActionResult(successes, failures);
		logger.exiting(className, "execute", result);
		return result;
	}

	@Override
	public void undo(DeleteControllerAction action, DeleteControllerActionResult result, ExecutionContext context) throws VSCActionException {
	}

	public Class<DeleteControllerAction> getActionType() {
		return DeleteControllerAction.class;
	}
	
}
