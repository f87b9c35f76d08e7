/*
 * Checks the per-domain names of a DomainProvisioningModel in one pass. It first requires the list
 * size to match the domain count, then walks the names, stopping at the first empty or repeated
 * one, and reports a single violation on setStorageDomainNames.
 */
package com.soltevo.mobius.shared.validation;

import com.soltevo.mobius.shared.DomainProvisioningModel;

import java.util.HashSet;
import java.util.Set;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * When names are set for several storage domains, there is one non-empty name for each domain and
 * no name is used twice.
 */
public class MultipleStorageDomainsValidator extends MobiusValidator
		implements
		ConstraintValidator<MultipleStorageDomains, DomainProvisioningModel>
{

	@Override
	public void initialize(MultipleStorageDomains constraintAnnotation)
	{
	}

	@Override
	public boolean isValid(DomainProvisioningModel model, ConstraintValidatorContext context)
	{
		if (model.getStorageDomainCount() <= 1 || !model.shouldSetStorageDomainNames())
		{
			return true;
		}
		boolean valid = model.getStorageDomainNames() != null
				&& model.getStorageDomainNames().size() == model.getStorageDomainCount();
		Set<String> seen = new HashSet<String>();
		if (valid)
		{
			for (String name : model.getStorageDomainNames())
			{
				// Names are compared in lower case, so "Data" and "data" count as a repeat; a null
				// element fails before toLowerCase is reached.
				if (name == null || name.length() == 0 || !seen.add(name.toLowerCase()))
				{
					valid = false;
					break;
				}
			}
		}
		if (!valid)
		{
			addViolation(context, "{invalidStorageDomainNames}", "setStorageDomainNames");
		}
		return valid;
	}
}
