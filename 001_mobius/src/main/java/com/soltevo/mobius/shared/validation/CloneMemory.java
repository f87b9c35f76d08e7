/*
 * A type-level constraint checked by CloneMemoryValidator, which reads the memory size and 64-bit
 * flag of a CloningModel; the braces in the default message mark a key for the interpolator.
 */
package com.soltevo.mobius.shared.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The memory of a clone lies within what the engine allows.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CloneMemoryValidator.class)
@Documented
public @interface CloneMemory {
	String message() default "{invalidMemorySize}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
