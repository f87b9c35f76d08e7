/*
 * Provisions a new RHEV storage domain on a NetApp controller from a provisioning model and
 * returns the domain's name. Controller ids in the model are turned into controller objects,
 * StorageDomainUtil creates the domain, and the affected controllers are reread. Any failure
 * becomes a VSCActionException carrying only the original exception's message.
 */
package com.soltevo.mobius.server;

import com.google.inject.Inject;
import com.gwtplatform.dispatch.server.ExecutionContext;
import com.soltevo.mobius.server.domain.StorageDomainUtil;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.VSCActionException;
import com.soltevo.mobius.shared.action.CreateStorageDomainAction;
import com.soltevo.mobius.shared.action.CreateStorageDomainActionResult;
import com.soltevo.mobius.shared.data.ProvisioningController;

import java.util.logging.Logger;

import javax.validation.Validator;

public class CreateStorageDomainActionHandler extends ValidatingActionHandler<CreateStorageDomainAction, CreateStorageDomainActionResult> {

	private static final String className = CreateStorageDomainActionHandler.class
			.getSimpleName();
	private static final Logger logger = Logger
			.getLogger(CreateStorageDomainActionHandler.class.getName());
	private final ControllerManagerInstance cmi;
	
	@Inject
	public CreateStorageDomainActionHandler(Validator validator, ControllerManagerInstance cmi) 
	{
		// The validator goes to the ValidatingActionHandler base class.
		super(validator);
		this.cmi = cmi;
	}

	@Override
	public CreateStorageDomainActionResult execute(CreateStorageDomainAction action, ExecutionContext context) throws VSCActionException 
	{
		logger.entering(className, "execute", action);
		DomainProvisioningModel model = action.getDomainProvisioningModel();
		try 
		{
			model.setController(this.cmi.getController(model.getControllerId()));
			// The vController is resolved only when the model gives its id.
			if (model.getVControllerId() != null)
				model.setVController(this.cmi.getController(model.getVControllerId()));
			
			StorageDomainUtil sdUtil = new StorageDomainUtil(action.getServerInfo());
			sdUtil.createStorageDomain(model);
			
			//Determine which controller needs to be re-read.
			ProvisioningController controller = model.getActiveController();
			this.cmi.updateController(controller);
			// For a vFiler, both the vFiler and the controller from model.getController() are
			// reread; otherwise only the active controller is.
			if (controller.isVFiler())
				this.cmi.updateController(model.getController());
			
			CreateStorageDomainActionResult result = new CreateStorageDomainActionResult(model.getDomainName());
			logger.exiting(className, "execute", result);
			return result;
		} 
		catch (Exception e) 
		{
			// The cause is not kept. The client sees only e.getMessage(), which can be null.
			VSCActionException actionExc = new VSCActionException(e.getMessage());
			logger.throwing(className, "execute", actionExc);
			throw actionExc;
		} 
	}
	@Override
	public void undo(CreateStorageDomainAction action, CreateStorageDomainActionResult result, ExecutionContext context) 
			throws VSCActionException 
	{
	}
	
	public Class<CreateStorageDomainAction> getActionType() 
	{
		return CreateStorageDomainAction.class;
	}
}
