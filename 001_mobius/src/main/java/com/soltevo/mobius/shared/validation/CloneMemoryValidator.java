package com.soltevo.mobius.shared.validation;

import com.soltevo.mobius.client.ByteConverter;
import com.soltevo.mobius.shared.CloningModel;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * The memory of a clone must be at least 1 MB, and at most 20 GB for a 32-bit VM or 2 TB for a
 * 64-bit one.
 */
public class CloneMemoryValidator extends MobiusValidator implements ConstraintValidator<CloneMemory, CloningModel>
{
	public static final long MIN_MEMORY = ByteConverter.fromMB(1);
	public static final long MAX_MEMORY_32BIT = ByteConverter.fromGB(20);
	public static final long MAX_MEMORY_64BIT = ByteConverter.fromGB(2048);

	@Override
	public void initialize(CloneMemory constraintAnnotation)
	{
	}

	@Override
	public boolean isValid(CloningModel model, ConstraintValidatorContext context)
	{
		// A missing size is reported by its own @NotNull.
		if (model.getMemorySize() == null)
		{
			return true;
		}
		long max = model.is64bit() ? MAX_MEMORY_64BIT : MAX_MEMORY_32BIT;
		if (model.getMemorySize() < MIN_MEMORY)
		{
			String size = ByteConverter.toMB(MIN_MEMORY) + " " + ByteConverter.Unit.MB;
			addViolation(context, getMessages() == null ? "{minMemorySize}" : getMessages().minMemorySize(size), "memorySize");
			return false;
		}
		if (model.getMemorySize() > max)
		{
			String size = ByteConverter.toMB(max) + " " + ByteConverter.Unit.MB;
			addViolation(context, getMessages() == null ? "{maxMemorySize}" : getMessages().maxMemorySize(size), "memorySize");
			return false;
		}
		return true;
	}
}
