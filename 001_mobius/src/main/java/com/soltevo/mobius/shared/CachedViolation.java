/*
 * Plain holder of one validation violation: the value that was checked, the property it belongs
 * to, the message and the violation type. Every field starts null and is set only through its
 * setter. The type is taken from the client-side Validatable interface.
 */
package com.soltevo.mobius.shared;

import com.soltevo.mobius.client.validation.Validatable;

/**
 * A violation kept between validations, with the value it was found for.
 */
public class CachedViolation {
	private Object value;
	private String property;
	private String message;
	private Validatable.ViolationType violationType;

	public Object getValue() {
		return value;
	}

	public void setValue(Object value) {
		this.value = value;
	}

	public String getProperty() {
		return property;
	}

	public void setProperty(String property) {
		this.property = property;
	}

	public String getMessage() {
		return message;
	}

	public void setMessage(String message) {
		this.message = message;
	}

	public Validatable.ViolationType getViolationType() {
		return violationType;
	}

	public void setViolationType(Validatable.ViolationType violationType) {
		this.violationType = violationType;
	}
}
