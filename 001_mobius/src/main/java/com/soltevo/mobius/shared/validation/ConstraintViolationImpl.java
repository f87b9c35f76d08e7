/*
 * Implements ConstraintViolation with only a property name and a message, both fixed at
 * construction; every bean, class, value and descriptor getter returns null, so callers may rely
 * only on the message and the path. getPropertyPath builds a fresh one-node path on each call, and
 * both the node and the whole path print as the property name, so code that reads the path through
 * toString treats these like violations made by the validator.
 */
package com.soltevo.mobius.shared.validation;

import java.util.Collections;
import java.util.Iterator;

import javax.validation.ConstraintViolation;
import javax.validation.Path;
import javax.validation.metadata.ConstraintDescriptor;

/**
 * A violation that a presenter builds by hand for one property of its model, shown like those the
 * validator reports.
 */
public class ConstraintViolationImpl<T> implements ConstraintViolation<T> {
	private final String property;
	private final String message;

	public ConstraintViolationImpl(String property, String message) {
		this.property = property;
		this.message = message;
	}

	@Override
	public String getMessage() {
		return message;
	}

	@Override
	public String getMessageTemplate() {
		// The message is returned as its own template, so no interpolation is applied to it.
		return message;
	}

	@Override
	public T getRootBean() {
		return null;
	}

	@Override
	public Class<T> getRootBeanClass() {
		return null;
	}

	@Override
	public Object getLeafBean() {
		return null;
	}

	/**
	 * A path of the single property; its toString is the property name.
	 */
	@Override
	public Path getPropertyPath() {
		final Path.Node node = new Path.Node() {
			@Override
			public String getName() {
				return property;
			}

			@Override
			public boolean isInIterable() {
				return false;
			}

			@Override
			public Integer getIndex() {
				return null;
			}

			@Override
			public Object getKey() {
				return null;
			}

			@Override
			public String toString() {
				return property;
			}
		};
		return new Path() {
			@Override
			public Iterator<Node> iterator() {
				return Collections.singletonList(node).iterator();
			}

			@Override
			public String toString() {
				return property;
			}
		};
	}

	@Override
	public Object getInvalidValue() {
		return null;
	}

	@Override
	public ConstraintDescriptor<?> getConstraintDescriptor() {
		return null;
	}

	@Override
	public String toString() {
		// For example, ("host", "No network") prints "host: No network".
		return property + ": " + message;
	}
}
