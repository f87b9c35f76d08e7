package com.soltevo.mobius.shared.validation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Accepts a processor count that some core count from 1 to maxCpus / maxCpuSockets divides into
 * at most maxCpuSockets sockets, the split the cloner makes.
 */
public class VirtualCpuDivisionValidator implements ConstraintValidator<VirtualCpuDivision, Integer>
{
	private int maxCores;
	private int maxSockets;

	@Override
	public void initialize(VirtualCpuDivision constraintAnnotation)
	{
		maxSockets = constraintAnnotation.maxCpuSockets();
		maxCores = constraintAnnotation.maxCpus() / maxSockets;
	}

	@Override
	public boolean isValid(Integer value, ConstraintValidatorContext context)
	{
		// The range itself is checked by @Min and @Max.
		if (value == null || value < 1)
		{
			return true;
		}
		for (int cores = 1; cores <= maxCores; cores++)
		{
			if (value % cores == 0 && value / cores <= maxSockets)
			{
				return true;
			}
		}
		return false;
	}
}
