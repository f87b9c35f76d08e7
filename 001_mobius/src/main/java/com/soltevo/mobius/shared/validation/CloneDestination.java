/*
 * A Bean Validation constraint placed on a type and checked by CloneDestinationValidator; the
 * braces in the default message mark a key for the interpolator, and groups and payload follow the
 * standard constraint contract.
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
 * Exactly one clone destination, with room for the clones.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CloneDestinationValidator.class)
@Documented
public @interface CloneDestination {
	String message() default "{invalidCloneDestination}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
