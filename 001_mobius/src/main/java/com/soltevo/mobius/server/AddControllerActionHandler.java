/*
 * Handles the dispatch action that registers a new storage controller. It first ensures a RHEV
 * connection for the request's server info, then rejects connection details that clash with
 * controllers already discovered, adds the controller through ControllerManagerInstance and
 * validates what discovery produced. Checks run in two phases: validateConnectionInfo looks only
 * at the requested address before anything is added, while validateFlags and validateController
 * inspect the discovered model afterwards and delete it again through the manager in most failure
 * cases. Each rejection reaches the caller as a VSCActionException with a localized message, and a
 * controller that passes is returned as a DTO inside AddControllerActionResult.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.persistence.ControllerConfiguration;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.server.util.DtoUtils;
import com.soltevo.mobius.shared.ConnectionInfoDto;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.AddControllerAction;
import com.soltevo.mobius.shared.action.AddControllerActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;
import com.soltevo.offtap.data.NtapAdminVServer;
import com.soltevo.offtap.data.NtapController;
import com.soltevo.offtap.data.NtapDataVServer;
import com.soltevo.offtap.data.NtapFiler;
import com.soltevo.offtap.data.NtapInterface;
import com.soltevo.offtap.data.NtapNodeVServer;

import java.text.MessageFormat;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.logging.Logger;

public class AddControllerActionHandler
  implements ActionHandler<AddControllerAction, AddControllerActionResult>
{
  /**
   * Shared registry of discovered controllers; this handler reads it for duplicate checks and
   * changes it through addController and deleteControllers.
   */
  private final ControllerManagerInstance controllerManager;
  private final RHEVConnectionManager connectionManager;
  /**
   * Source-class name passed to the logger's entering, exiting and throwing records.
   */
  private static final String className = AddControllerActionHandler.class.getSimpleName();
  private static final Logger logger = Logger.getLogger(AddControllerActionHandler.class.getName());

  @Inject
  public AddControllerActionHandler(ControllerManagerInstance controllerManager, RHEVConnectionManager connectionManager) {
    this.controllerManager = controllerManager;
    this.connectionManager = connectionManager;
  }

  public Class<AddControllerAction> getActionType()
  {
    return AddControllerAction.class;
  }

  @Override
  public AddControllerActionResult execute(AddControllerAction action, ExecutionContext context)
    throws VSCActionException
  {
    logger.entering(className, "execute", action);
    try
    {
      // The connection is created before any controller work, so a RHEVConnectionException ends
      // the action at once, wrapped as a VSCActionException.
      this.connectionManager.createConnection(action.getServerInfo());
    }
    catch (RHEVConnectionException e)
    {
      throw new VSCActionException(e);
    }

    ConnectionInfoDto connectionInfoDto = action.getConnectionInfo();
    validateConnectionInfo(connectionInfoDto);
    // Copied into a new map before addController runs, so validateController compares the new
    // model only against controllers that existed beforehand and never against the newly added
    // entry itself.
    Map<String, ProvisioningController> existingControllers = new HashMap<String, ProvisioningController>(this.controllerManager.getDiscoveredControllers());
    ControllerConfiguration controllerConfig = new ControllerConfiguration(connectionInfoDto);

    String newId = this.controllerManager.addController(controllerConfig);
    ProvisioningController provisioningController = this.controllerManager.getController(newId);

    // A null lookup for the id returned by addController means that no controller was registered,
    // and this is reported as the generic add error.
    if (provisioningController == null) {
      VSCActionException e = new VSCActionException(Messages.getString(MessageKey.errorWhileAddingController));
      logger.throwing(className, "execute", e);
      throw e;
    }

    // Verification runs first, so an unverified controller is deleted and reported with a
    // status-specific message before its model is examined.
    validateFlags(provisioningController);
    validateController(provisioningController.getModel(), existingControllers);

    // The result carries the DTO form produced by DtoUtils rather than the instance held by the
    // manager.
    provisioningController = DtoUtils.getControllerDto(provisioningController);
    AddControllerActionResult result = new AddControllerActionResult(provisioningController);
    logger.exiting(className, "execute", result);
    return result;
  }

  /**
   * Rejects a host that is already known: it matches an existing controller's connect address,
   * appears among the interface keys of any data or node vserver under an admin vserver, or
   * appears among the interface keys of a filer that is not a vfiler. Nothing has been added yet
   * at this point, so these failures need no cleanup.
   */
  private void validateConnectionInfo(ConnectionInfoDto connectionInfoDto)
    throws VSCActionException
  {
    String host = connectionInfoDto.getConnectIpAddress();
    Map<String, ProvisioningController> controllers = this.controllerManager.getDiscoveredControllers();
    for (ProvisioningController existingPController : controllers.values()) {
      NtapController existingController = existingPController.getModel();
      if (existingController.getConnectIpAddress().equals(host)) {
        VSCActionException e = new VSCActionException(Messages.getString(MessageKey.controllerAlreadyPresent));
        logger.throwing(className, "validateConnectionInfo", e);
        throw e;
      }
      if ((existingController instanceof NtapAdminVServer)) {
        for (NtapDataVServer vserver : ((NtapAdminVServer)existingController).getvServers()) {
          // The interface map's keys are compared with the host string, so a match means the
          // requested address already belongs to this vserver.
          if (vserver.getInterfaces().keySet().contains(host)) {
            String message = Messages.getString(MessageKey.adminVServerPresent, new Object[] { existingController.getName() });
            VSCActionException e = new VSCActionException(message);
            logger.throwing(className, "validateConnectionInfo", e);
            throw e;
          }
        }

        for (NtapNodeVServer node : ((NtapAdminVServer)existingController).getNodeVServers().values()) {
          if (node.getInterfaces().keySet().contains(host)) {
            String message = Messages.getString(MessageKey.adminVServerPresent, new Object[] { existingController.getName() });
            message = MessageFormat.format(message, new Object[] { existingController.getName() });
            VSCActionException e = new VSCActionException(message);
            logger.throwing(className, "validateConnectionInfo", e);
            throw e;
          }
        }
      }
      else if ((existingController instanceof NtapFiler)) {
        NtapFiler filer = (NtapFiler)existingController;
        // Vfilers are skipped here; a vfiler result is turned down later by validateController.
        if ((!filer.isVfiler()) && 
          (filer.getInterfaces().keySet().contains(host))) {
          VSCActionException e = new VSCActionException(Messages.getString(MessageKey.controllerAlreadyPresent));
          logger.throwing(className, "validateConnectionInfo", e);
          throw e;
        }
      }
    }
  }

  /**
   * Runs after the controller has been added, which is why most rejections below call
   * cleanupController to remove the new entry before throwing.
   */
  private void validateController(NtapController controller, Map<String, ProvisioningController> existingControllers) throws VSCActionException
  {
    try {
      if (controller == null) {
        VSCActionException e = new VSCActionException(Messages.getString(MessageKey.errorWhileAddingController));
        logger.throwing(className, "validateController", e);
        throw e;
      }

      // A vfiler cannot be added on its own; it is removed and reported as an invalid controller
      // type.
      if (((controller instanceof NtapFiler)) && (((NtapFiler)controller).isVfiler())) {
        cleanupController(controller);
        VSCActionException e = new VSCActionException(Messages.getString(MessageKey.invalidControllerType));
        logger.throwing(className, "validateController", e);
        throw e;
      }

      if ((controller instanceof NtapAdminVServer)) {
        // If the connect address maps to an interface whose role is node_mgmt, the admin vserver
        // is removed and rejected with invalidClusterConnectLIF.
        if (controller.getInterfaces().get(controller.getConnectIpAddress()) != null) {
          NtapInterface connectInterface = controller.getInterfaces().get(controller.getConnectIpAddress());
          if (connectInterface.getRole().equals("node_mgmt"))
          {
            cleanupController(controller);
            VSCActionException e = new VSCActionException(Messages.getString(MessageKey.invalidClusterConnectLIF));
            logger.throwing(className, "validateController", e);
            throw e;
          }
        }
        // Each pre-existing controller is checked against the new admin vserver, first by id and
        // then against every one of the new vserver's interface addresses.
        for (ProvisioningController existingPController : existingControllers.values()) {
          NtapController existingController = existingPController.getModel();
          if (((existingController instanceof NtapAdminVServer)) && 
            (existingController.getId().equals(((NtapAdminVServer)controller).getId()))) {
            VSCActionException e = new VSCActionException(Messages.getString(MessageKey.controllerAlreadyPresent));
            logger.throwing(className, "validateController", e);
            throw e;
          }

          for (NtapInterface nTapInt : controller.getInterfaces().values()) {
            // A null interface address is compared as an empty string, so equals always receives a
            // value; any existing controller whose address matches one of the new interfaces
            // causes removal and vServerUnderClusterLIFAlreadyPresent.
            if (existingPController.getIpAddress().equals(nTapInt.getIpAddress() == null ? "" : nTapInt.getIpAddress())) {
              cleanupController(controller);
              VSCActionException e = new VSCActionException(Messages.getString(MessageKey.vServerUnderClusterLIFAlreadyPresent));
              logger.throwing(className, "validateController", e);
              throw e;
            }
          }
        }

      }
      else if (controller.getVersion().equals("-")) {
        cleanupController(controller);
        VSCActionException e = new VSCActionException(Messages.getString(MessageKey.invalidControllerInfo));
        logger.throwing(className, "validateController", e);
        throw e;
      }
    }
    catch (VSCActionException ex) {
      // Exceptions thrown above already carry their user message and pass through unchanged; only
      // other exceptions are wrapped below.
      throw ex;
    } catch (Exception ex) {
      // The message is the generic add error followed by the cause's message if there is a cause,
      // otherwise by the exception's own message; for example, a NullPointerException with no
      // cause and no message yields the generic text, a blank line and then "null".
      String userErrorMessage = Messages.getString(MessageKey.errorWhileAddingController) + "\n";
      if (ex.getCause() != null) {
        Throwable realProblem = ex.getCause();
        userErrorMessage = userErrorMessage + "\n" + realProblem.getMessage();
      } else {
        userErrorMessage = userErrorMessage + "\n" + ex.getMessage();
      }
      VSCActionException e = new VSCActionException(userErrorMessage);
      logger.throwing(className, "validateController", e);
      throw e;
    }
  }

  /**
   * Acts only on unverified controllers: the controller is deleted by id, then its status picks
   * the message, with FAILED_AUTHENTICATION giving invalidControllerCredentials,
   * NO_USABLE_VCONTROLLERS giving noUsableVcontrollers and any other status the generic add error.
   */
  private void validateFlags(ProvisioningController controller) throws VSCActionException {
    if (!controller.isVerified()) {
      // The status is captured before deleteControllers removes the controller from the manager.
      ProvisioningController.Status controllerStatus = controller.getStatus();
      Set<String> controllerIdSet = new HashSet<String>();
      controllerIdSet.add(controller.getId());
      this.controllerManager.deleteControllers(controllerIdSet);
      VSCActionException e;
      if (controllerStatus.equals(ProvisioningController.Status.FAILED_AUTHENTICATION)) {
        e = new VSCActionException(Messages.getString(MessageKey.invalidControllerCredentials));
      }
      else if (controllerStatus.equals(ProvisioningController.Status.NO_USABLE_VCONTROLLERS)) {
        e = new VSCActionException(Messages.getString(MessageKey.noUsableVcontrollers));
      }
      else
      {
        e = new VSCActionException(Messages.getString(MessageKey.errorWhileAddingController));
      }

      logger.throwing(className, "validateCredentials", e);
      throw e;
    }
  }

  /**
   * deleteControllers takes a set of ids, so the single id is wrapped in a one-element set.
   */
  private void cleanupController(NtapController controller) {
    Set<String> controllerIdSet = new HashSet<String>();
    controllerIdSet.add(controller.getId());
    this.controllerManager.deleteControllers(controllerIdSet);
  }

  /**
   * No rollback is performed for this action, so a controller added by execute stays registered if
   * the dispatcher calls undo.
   */
  @Override
  public void undo(AddControllerAction action, AddControllerActionResult result, ExecutionContext context) throws VSCActionException
  {
  }
}
