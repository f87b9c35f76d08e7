/*
 * A type-level constraint checked by NFSAvailableValidator on a DomainProvisioningModel; the check
 * fails with this default key only when a chosen controller's model reports NFS disabled.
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
 * The controller runs the NFS service.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = NFSAvailableValidator.class)
@Documented
public @interface NFSAvailable {
	String message() default "{nfsNotAvailable}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
