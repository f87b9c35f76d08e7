/*
 * Base class for views whose validation handling all goes to the injected ViewValidator. A
 * subclass registers each of its input widgets under a validation key. handleViolations and
 * resetViolations then act on exactly the widgets that have been registered.
 */
package com.soltevo.mobius.client.validation;

import com.google.gwt.user.client.ui.Widget;
import com.gwtplatform.mvp.client.ViewImpl;

import java.util.Set;

import javax.validation.ConstraintViolation;

public abstract class ValidatableViewImpl extends ViewImpl implements Validatable {

	private ViewValidator viewValidator;
	
	public ValidatableViewImpl(ViewValidator viewValidator) {
		this.viewValidator = viewValidator;
	}
	
	protected void addValidatedValueHolder(Widget wrappedValueBox, String validationKey) {
		viewValidator.addValidatedValueHolder(wrappedValueBox, validationKey);
	}
	
	@Override
	public <M> ViolationType handleViolations(Set<ConstraintViolation<M>> violations) {
		return viewValidator.handleViolations(violations);
	}
	
	@Override
	public void resetViolations() {
		viewValidator.resetViolations();
	}
}
