/*
 * Class-level constraint on a storage domain's size. Bean Validation picks
 * StorageDomainSizeValidator or ResizeModelSizeValidator by the annotated type.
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
 * The size of a storage domain fits its bounds.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = { StorageDomainSizeValidator.class, ResizeModelSizeValidator.class })
@Documented
public @interface StorageDomainSize {
	// Key in braces, looked up in the validation message bundle.
	String message() default "{invalidStorageDomainSize}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
