/*
 * Reads the active controller of a DomainProvisioningModel and fails only when the controller's
 * model is present and reports NFS disabled.
 */
package com.soltevo.mobius.shared.validation;

import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.data.ProvisioningController;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * The active controller must run the NFS service.
 */
public class NFSAvailableValidator extends MobiusValidator
		implements
		ConstraintValidator<NFSAvailable, DomainProvisioningModel>
{

	@Override
	public void initialize(NFSAvailable constraintAnnotation)
	{
	}

	@Override
	public boolean isValid(DomainProvisioningModel model, ConstraintValidatorContext context)
	{
		ProvisioningController controller = model.getActiveController();
		// A missing controller or model passes, so nothing is reported before both are set, as in
		// ControllerNetworksValidator.
		if (controller == null || controller.getModel() == null || controller.getModel().isNfsEnabled())
		{
			return true;
		}
		addViolation(context, "{nfsNotAvailable}", "controller");
		return false;
	}
}
