/*
 * A type-level constraint checked by ControllerNetworksValidator against a
 * DomainProvisioningModel; that validator reports its failure on the host property, using the same
 * key that serves as the default message here.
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
 * The controller has an NFS address the mount host can reach.
 */
@Target(ElementType.TYPE)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = ControllerNetworksValidator.class)
@Documented
public @interface ControllerNetworks {
	String message() default "{noMatchingNetworks}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};
}
