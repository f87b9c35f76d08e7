package com.soltevo.mobius.shared.validation;

import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.data.ProvisioningController;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * The name of a new storage domain must not belong to a storage domain of the engine, nor to a
 * volume of the active controller, since the volume is named after the domain.
 */
public class StorageDomainNameValidator extends MobiusValidator
		implements
		ConstraintValidator<StorageDomainName, DomainProvisioningModel>
{

	@Override
	public void initialize(StorageDomainName constraintAnnotation)
	{
	}

	@Override
	public boolean isValid(DomainProvisioningModel model, ConstraintValidatorContext context)
	{
		String name = model.getDomainName();
		// Empty names are reported by @NotEmpty.
		if (name == null || name.length() == 0)
		{
			return true;
		}
		if (model.getExistingStorageDomainNames() != null)
		{
			for (String existing : model.getExistingStorageDomainNames())
			{
				if (name.equalsIgnoreCase(existing))
				{
					addViolation(context, getMessages() == null ? "{domainNameExists}" : getMessages().domainNameExists(), "domainName");
					return false;
				}
			}
		}
		ProvisioningController controller = model.getActiveController();
		if (controller != null && controller.getModel() != null && controller.getModel().getVolumes() != null
				&& controller.getModel().getVolumes().containsKey(name))
		{
			addViolation(context, getMessages() == null ? "{volumeNameExists}" : getMessages().volumeNameExists(), "domainName");
			return false;
		}
		return true;
	}
}
