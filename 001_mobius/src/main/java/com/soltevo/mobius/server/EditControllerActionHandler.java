/*
 * Replaces a stored controller's connection settings while keeping its id. execute builds a
 * ControllerConfiguration from the request's ConnectionInfoDto and sets it to the existing id. It
 * deletes the old entry, adds the new one through the injected ControllerManagerInstance, then
 * reads the entry back. The read-back serves as the check: if the manager has no controller under
 * that id afterwards, the edit is reported as invalid credentials. The controller is converted
 * with DtoUtils before it is returned.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.persistence.ControllerConfiguration;
import com.soltevo.mobius.server.util.DtoUtils;
import com.soltevo.mobius.shared.ConnectionInfoDto;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.EditControllerAction;
import com.soltevo.mobius.shared.action.EditControllerActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.mobius.shared.util.Utils;

import java.util.logging.Logger;

/**
 * Handler for EditController actions.
 */
public class EditControllerActionHandler implements
        ActionHandler<EditControllerAction, EditControllerActionResult> {
    /**
     * Injected through the constructor; every execute call reads and changes the controller list
     * through it.
     */
    private ControllerManagerInstance controllerManager;
    private static final String className = EditControllerActionHandler.class.getSimpleName();
    private static final Logger logger = Logger.getLogger(EditControllerActionHandler.class.getName());

    @Inject
    public EditControllerActionHandler(ControllerManagerInstance controllerManager) {
        this.controllerManager = controllerManager;
    }

    @Override
    public EditControllerActionResult execute(EditControllerAction action, ExecutionContext context)
            throws VSCActionException {
        logger.entering(className, "execute", action);

        ConnectionInfoDto connectionInfo = action.getConnectionInfo();

        try {
            // Add the controller back to the controller list.
            ControllerConfiguration config = new ControllerConfiguration(connectionInfo);
            // Reusing the old id lets the re-added controller keep its identity for the client.
            config.setId(action.getControllerId());

            // Delete runs before add, so the new configuration does not sit beside the old one
            // under the same id. If addController throws, the old entry has already been removed.
            controllerManager.deleteControllers(Utils.toSet(action.getControllerId()));
            controllerManager.addController(config);

            ProvisioningController retController = controllerManager.getController(action
                    .getControllerId());
            // Null here means the manager holds no controller for the id after the add. That is
            // reported to the user as invalid credentials.
            if (retController == null) {
                VSCActionException e = new VSCActionException(
                        Messages.getString(MessageKey.invalidControllerCredentials));
                logger.throwing(className, "execute", e);
                throw e;
            }
            // The reference is replaced by the DTO copy, and only that copy is sent to the client.
            retController = DtoUtils.getControllerDto(retController);

            EditControllerActionResult result = new EditControllerActionResult(retController);
            logger.exiting(className, "execute", result);
            return result;
        } catch (Exception e) {
            logger.throwing(className, "execute", e);
            throw new VSCActionException(e);
        }
    }

    @Override
    public void undo(EditControllerAction action, EditControllerActionResult result,
            ExecutionContext context) throws VSCActionException {}

    public Class<EditControllerAction> getActionType() {
        return EditControllerAction.class;
    }

}
