/*
 * A type-level constraint whose check lives in CloneNumberValidator; its default message key names
 * a warning, and groups can limit when it runs, for example to ClientGroup.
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
 * Warns when many clones are requested.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = CloneNumberValidator.class)
@Documented
public @interface CloneNumber {
	String message() default "{cloneNumberWarning}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
