/*
 * Describes views that can show bean-validation results and rank them by severity. The severity
 * and the target field are both read from the violation's property path. A path such as
 * "WARNING.cloneName" means severity WARNING on field cloneName. A path with no dot is taken as an
 * ERROR on the field that the whole path names.
 */
package com.soltevo.mobius.client.validation;

import java.util.Set;

import javax.validation.ConstraintViolation;

public interface Validatable {

	public enum ViolationType {
		// the order of the entries here is important, as it dictates the severity.
		NONE,
		WARNING,
		VALIDATING,
		ERROR;
		
		public <M> boolean containedIn(Set<ConstraintViolation<M>> violations) {
			for (ConstraintViolation<M> violation : violations) {
				ViolationType violationType = getViolationType(violation);
				if (violationType == this) {
					return true;
				}
			}
			return false;
		}
		
		/**
		 * Returns the type with the higher ordinal, and type2 on a tie; for example WARNING with
		 * VALIDATING gives VALIDATING.
		 */
		public static ViolationType getWorstType(ViolationType type1, ViolationType type2) {
			if (type1.ordinal() > type2.ordinal()) {
				return type1;
			} else {
				return type2;
			}
		}
		
		public static <M> ViolationType getViolationType(ConstraintViolation<M> violation) {
			String path = violation.getPropertyPath().toString();
			// Only the first segment is read as the type, so "ERROR.a.b" is an ERROR; an unknown
			// first segment such as "foo.bar" gives NONE.
			String[] parts = path.split("\\.");
			if (parts.length > 1) {
				String typePart = parts[0];
				return getViolationType(typePart);
			} else {
				return ViolationType.ERROR;
			}
		}

		public static ViolationType getViolationType(String type) {
			if (ViolationType.VALIDATING.name().equals(type)) {
				return ViolationType.VALIDATING;
			}	else if (ViolationType.WARNING.name().equals(type)) {
				return ViolationType.WARNING;
			}	else if (ViolationType.ERROR.name().equals(type)) {
				return ViolationType.ERROR;
			}	else {
				return ViolationType.NONE;
			}
		}
	}
	
	class ViolationProperty {
		public static <M> String get(ConstraintViolation<M> violation) {
			String path = violation.getPropertyPath().toString();
			String[] parts = path.split("\\.");
			if (parts.length > 1) {
				// Returns the last segment, so both "WARNING.cloneName" and "a.b.cloneName" map to
				// the field key "cloneName".
				return parts[parts.length - 1];
			} else {
				return path;
			}
		}
	}
	
	<M> ViolationType handleViolations(Set<ConstraintViolation<M>> violations);
	void resetViolations();
}
