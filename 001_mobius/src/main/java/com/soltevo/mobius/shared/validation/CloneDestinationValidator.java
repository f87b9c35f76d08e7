/*
 * Checks a cloning model's destination: exactly one of a new storage domain or an existing
 * destination domain must be set, and an existing one must have free space for twice the VM size.
 * Each failure is reported on the destinationStorageDomain node, and the first failure ends the
 * check.
 */
package com.soltevo.mobius.shared.validation;

import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.shared.CloningModel;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

public class CloneDestinationValidator extends MobiusValidator
		implements
		ConstraintValidator<CloneDestination, CloningModel>
{

	@Override
	public void initialize(CloneDestination constraintAnnotation)
	{
	}

	@Override
	public boolean isValid(CloningModel model, ConstraintValidatorContext context)
	{
		boolean isNewStorageDomainValid = model.getNewStorageDomain() != null;
		boolean isDestinationValid = model.getDestinationStorageDomain() != null;

		// Disabled up front so only the messages built below are reported, never the annotation's
		// default one.
		context.disableDefaultConstraintViolation();
		if( !isNewStorageDomainValid && !isDestinationValid )
		{
			context.buildConstraintViolationWithTemplate("{invalidCloneDestination}")
					.addNode("destinationStorageDomain").addConstraintViolation();
			return false;
		}
		else if( isNewStorageDomainValid && isDestinationValid )
		{
			context.buildConstraintViolationWithTemplate("{haveBothCloneDestinations}")
					.addNode("destinationStorageDomain").addConstraintViolation();
			return false;
		}

		// Room is required for double the VM size; a 40 GB VM, for example, needs 80 GB free on
		// the destination.
		Long neededSize = model.getVMSize() * 2L;
		// Free space can only be checked against an existing destination domain
		if( neededSize != null && isDestinationValid )
		{
			long availableSize = model.getDestinationStorageDomain().getFreeSpace();
			if( neededSize > availableSize )
			{
				// Amounts above the fromGB(9999) threshold are shown in TB and others in GB, with
				// the unit chosen separately for the needed and the available amount.
				ByteConverter.Unit neededUnit = neededSize.longValue() > ByteConverter.fromGB(9999)
						? ByteConverter.Unit.TB : ByteConverter.Unit.GB;
				ByteConverter.Unit availableUnit = availableSize > ByteConverter.fromGB(9999)
						? ByteConverter.Unit.TB : ByteConverter.Unit.GB;
				context.buildConstraintViolationWithTemplate(
						getMessages().cloningStorageDomainTooSmall(
								ByteConverter.toUnit(neededSize, neededUnit) + " " + neededUnit.name(),
								ByteConverter.toUnit(availableSize, availableUnit) + " " + availableUnit.name()))
						.addNode("destinationStorageDomain").addConstraintViolation();
				return false;
			}
		}

		return true;
	}
}
