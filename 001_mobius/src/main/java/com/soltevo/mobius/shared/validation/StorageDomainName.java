package com.soltevo.mobius.shared.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The name of a new storage domain is not taken by a domain or a volume.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = StorageDomainNameValidator.class)
@Documented
public @interface StorageDomainName {
	String message() default "{domainNameExists}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
