/*
 * Returns the controllers known to the injected ControllerManagerInstance as DTOs. execute first
 * opens a RHEV connection from the action's server info and fails with VSCActionException if that
 * fails. Only after that does it ask the manager for the discovered controllers, passing the
 * action's refresh flag, and convert each one through DtoUtils. The order of the list follows the
 * map's values iteration order.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.server.util.DtoUtils;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.LoadControllersAction;
import com.soltevo.mobius.shared.action.LoadControllersActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;

import java.util.ArrayList;
import java.util.Map;
import java.util.logging.Logger;

/**
 * Handler for LoadControllers actions.
 */
public class LoadControllersActionHandler implements
        ActionHandler<LoadControllersAction, LoadControllersActionResult> {
    /**
     * Both managers are injected and used in a fixed order: first the connection, then the
     * controller lookup.
     */
    private final ControllerManagerInstance controllerManager;
    private final RHEVConnectionManager connectionManager;
    private static final String className = LoadControllersActionHandler.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(LoadControllersActionHandler.class.getName());

    @Inject
    public LoadControllersActionHandler(ControllerManagerInstance controllerManager,
            RHEVConnectionManager connectionManager) {
        this.controllerManager = controllerManager;
        this.connectionManager = connectionManager;
    }

    @Override
    public LoadControllersActionResult execute(LoadControllersAction action, ExecutionContext context)
            throws VSCActionException {
        logger.entering(className, "execute", action);
        try {

        	// The connection is opened for its side effect only; nothing from it is used in this
        	// method.
        	connectionManager.createConnection(action.getServerInfo());
        } catch (RHEVConnectionException e) {
            throw new VSCActionException(e);
        }

        // The refresh flag is passed through unchanged, and what it triggers is up to the manager.
        // Only the map's values are used, not its String keys.
        Map<String, ProvisioningController> controllers = controllerManager
                .getDiscoveredControllers(action.isRefresh());
        ArrayList<ProvisioningController> controllerList = new ArrayList<ProvisioningController>();
        // Each controller is converted to a DTO before it goes into the result; the manager's own
        // objects are not sent.
        for (ProvisioningController controller : controllers.values()) {
            controllerList.add(DtoUtils.getControllerDto(controller));
        }

        LoadControllersActionResult result = new LoadControllersActionResult(controllerList);
        logger.exiting(className, "execute", result);
        return result;
    }

    @Override
    public void undo(LoadControllersAction action, LoadControllersActionResult result,
            ExecutionContext context) throws VSCActionException {}

    public Class<LoadControllersAction> getActionType() {
        return LoadControllersAction.class;
    }
}
