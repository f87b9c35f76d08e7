package com.soltevo.mobius.shared.validation;

import java.lang.annotation.Documented;
import java.lang.annotation.ElementType;
import java.lang.annotation.Retention;
import java.lang.annotation.RetentionPolicy;
import java.lang.annotation.Target;

import javax.validation.Constraint;
import javax.validation.Payload;

/**
 * The number of virtual processors splits into whole sockets and cores.
 */
@Target(ElementType.FIELD)
@Retention(RetentionPolicy.RUNTIME)
@Constraint(validatedBy = VirtualCpuDivisionValidator.class)
@Documented
public @interface VirtualCpuDivision {
	String message() default "{invalidCpuDivision}";

	Class<?>[] groups() default {};

	Class<? extends Payload>[] payload() default {};

	/**
	 * The most processors in all.
	 */
	int maxCpus();

	/**
	 * The most sockets; each socket holds at most maxCpus / maxCpuSockets cores.
	 */
	int maxCpuSockets();
}
