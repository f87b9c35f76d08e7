/*
 * Handles a VM clone request. It turns the controller ids in the cloning model into controller
 * objects and may provision a new storage domain to receive the clones. It then runs the cloner
 * and rereads the active controller. Errors before or during cloning become a VSCActionException
 * carrying the RHEV server detail or the exception message. A failed reread instead reports a
 * controller connection error.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.gwtplatform.dispatch.server.actionhandler.ActionHandler;
import com.soltevo.mobius.server.cloning.VmCloner;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.server.i18n.MessageKey;
import com.soltevo.mobius.server.i18n.Messages;
import com.soltevo.mobius.server.rhev.RHEVConnectionManager;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.CloneVMAction;
import com.soltevo.mobius.shared.action.CloneVMActionResult;

import java.util.logging.Logger;

import org.ovirt.engine.sdk.exceptions.ServerException;

public class CloneVMActionActionHandler implements
		ActionHandler<CloneVMAction, CloneVMActionResult> {

	private static final String className = CloneVMActionActionHandler.class
			.getSimpleName();
	private static final Logger logger = Logger
			.getLogger(CloneVMActionActionHandler.class.getName());
	/**
	 * Resolves controller ids to controllers and rereads a controller after storage changes.
	 */
	private final ControllerManagerInstance cmi;

	@Inject
	public CloneVMActionActionHandler(ControllerManagerInstance cmi) {
		this.cmi = cmi;
	}

	@Override
	public CloneVMActionResult execute(CloneVMAction action,
			ExecutionContext context) throws VSCActionException {
		logger.entering(className, "execute", action);
		VmCloner cloner = new VmCloner(action.getServerInfo());
		try {
			CloningModel model = action.getModel();
			model.setController(this.cmi.getController(model.getControllerId()));
			// The vController is resolved only when the model names one.
			if (model.getVControllerId() != null)
				model.setVController(this.cmi.getController(model.getVControllerId()));
			// A new destination domain (sent by id, its controllers transient) is provisioned
			// first, and the clones go to it.
			DomainProvisioningModel newDomain = model.getNewStorageDomain();
			if (newDomain != null) {
				newDomain.setController(model.getController());
				newDomain.setVController(model.getVController());
				String name = new StorageDomainUtil(action.getServerInfo()).createStorageDomain(newDomain);
				// The active controller is reread after provisioning and before cloning. The new
				// domain is then fetched by name on a fresh connection and the first match becomes
				// the destination; an empty result throws and is reported through the generic
				// catch.
				this.cmi.updateController(model.getActiveController());
				model.setDestinationStorageDomain(StorageDomainUtil.dtoFromStorageDomain(new RHEVConnectionManager()
						.createConnection(action.getServerInfo()).getStorageDomains().list("name=" + name).get(0)));
			}
			cloner.createClones(model);
		} catch (ServerException e) {
			e.printStackTrace();
			logger.throwing(className, "execute", e);
			throw new VSCActionException(e.getDetail());
		} catch(Exception e) {
			e.printStackTrace();
			logger.throwing(className, "execute", e);
			throw new VSCActionException(e.getMessage(), e);
		}
		try {
			// This runs only after cloning succeeded. The failure's cause is dropped and only the
			// fixed message is sent.
			this.cmi.updateController(action.getModel().getActiveControllerId());
		} catch (Exception e) {
			VSCActionException actionExc = 
					new VSCActionException(Messages.getString(MessageKey.controllerConnectError));
			logger.throwing(className, "execute", actionExc);
			throw actionExc;
		}
		CloneVMActionResult result = new CloneVMActionResult();
		logger.exiting(className, "execute", result);
		return result;
	}

	@Override
	public void undo(CloneVMAction action, CloneVMActionResult result,
			ExecutionContext context) throws VSCActionException {
	}

	public Class<CloneVMAction> getActionType() {
		return CloneVMAction.class;
	}
}
