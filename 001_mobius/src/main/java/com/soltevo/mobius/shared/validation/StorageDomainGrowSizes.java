package com.soltevo.mobius.shared.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The auto-grow sizes of a new storage domain fit the domain and the aggregate.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = StorageDomainGrowSizesValidator.class)
@Documented
public @interface StorageDomainGrowSizes {
	String message() default "{maxGrowSizeLessThanDomainSize}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
