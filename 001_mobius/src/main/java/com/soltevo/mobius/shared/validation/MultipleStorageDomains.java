/*
 * A type-level constraint checked by MultipleStorageDomainsValidator, which attaches the key used
 * as this default message to the setStorageDomainNames property; the check is skipped for a single
 * domain or when names are not set.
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
 * Names given for several storage domains are complete and new.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = MultipleStorageDomainsValidator.class)
@Documented
public @interface MultipleStorageDomains {
	String message() default "{invalidStorageDomainNames}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
