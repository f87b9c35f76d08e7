/*
 * Saves which interfaces, volumes and aggregates of one controller may be used, along with its
 * locked flag. A connection to the RHEV server is opened first, and a RHEVConnectionException
 * there aborts the action as a VSCActionException. The controller from ControllerManagerInstance
 * is then modified, and its usables are handed to the storage configuration's `updateController`.
 * On non-cluster-mode controllers the aggregate list is also copied to every virtual controller.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.UpdateResourcesAction;
import com.soltevo.mobius.shared.action.UpdateResourcesActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;

import java.util.logging.Logger;

/**
 * GWT Action Handler is called when the client side code calls
 * dispatch.execute() passing in an UpdateResourcesAction
 * 
 * It is similar to a Servlet or a Jax-RS REST handler, it responds to
 * an action and produces a result.
 */
public class UpdateResourcesActionHandler implements ActionHandler<UpdateResourcesAction, UpdateResourcesActionResult> {

	private final ControllerManagerInstance controllerManager;
	private final RHEVConnectionManager connectionManager;
	private static final String className = UpdateResourcesActionHandler.class.getSimpleName();
	private static final Logger logger = Logger.getLogger(UpdateResourcesActionHandler.class.getName());

	@Inject
	public UpdateResourcesActionHandler(ControllerManagerInstance controllerManager, RHEVConnectionManager connectionManager) {
		this.controllerManager = controllerManager;
		this.connectionManager = connectionManager;
	}

	@Override
	public UpdateResourcesActionResult execute(UpdateResourcesAction action, ExecutionContext context) throws VSCActionException {
		logger.entering(className, "execute", action);

		try {
			// The returned connection is discarded; the call only makes a connection failure abort
			// the action before any controller is modified.
			connectionManager.createConnection(action.getServerInfo());
		} catch (RHEVConnectionException e) {
			throw new VSCActionException(e);
		}

		// The setters below modify the object returned here. Only its usables are passed to
		// `updateController` afterwards, so the locked flag is not part of that call.
		ProvisioningController controller = controllerManager.getController(action.getControllerId());

		controller.getUsables().setUsableInterfaceNames(action.getUsableInterfaces());
		controller.getUsables().setUsableVolumeNames(action.getUsableVolumes());
		controller.getUsables().setUsableAggregateNames(action.getUsableAggregates());
		controller.setLocked(action.isLocked());

		// -- the same usable aggregate names (in 7mode) for the virtual controllers
		if (!controller.isClusterMode()) {
			// Only aggregate names are copied to the virtual controllers; their interface and
			// volume names are left as they were.
			for (ProvisioningController pc : controller.getVControllers().values()) {
				pc.getUsables().setUsableAggregateNames(action.getUsableAggregates());
			}
		}

		// Runs after the virtual controllers were changed, but only the parent controller's ID and
		// usables are passed.
		controllerManager.getStorageConfiguration().updateController(action.getControllerId(), controller.getUsables());

		logger.info("Found controller: " + controller);

		logger.exiting(className, "execute");

		return new UpdateResourcesActionResult();
	}

	/**
	 * Nothing to roll back; the new usable settings and lock state stay.
	 */
	@Override
	public void undo(UpdateResourcesAction action, UpdateResourcesActionResult result, ExecutionContext context) throws VSCActionException {
		// ignore
	}

	public Class<UpdateResourcesAction> getActionType() {
		return UpdateResourcesAction.class;
	}
}
