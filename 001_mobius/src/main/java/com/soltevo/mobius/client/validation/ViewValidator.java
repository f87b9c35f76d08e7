/*
 * Links input widgets to validation results in both directions. Registering a widget wraps it in a
 * ValidatedValueBox that can show a message. Depending on the widget kind, registration also
 * attaches user-input listeners, and each of those listeners fires ValidatableValueChangedEvent on
 * the event bus. When results come back, handleViolations clears every message, matches each
 * violation's field key to the registered keys and returns the worst severity seen.
 */
package com.soltevo.mobius.client.validation;

import com.google.gwt.core.client.Scheduler;
import com.google.gwt.event.dom.client.BlurEvent;
import com.google.gwt.event.dom.client.BlurHandler;
import com.google.gwt.event.dom.client.KeyUpEvent;
import com.google.gwt.event.dom.client.KeyUpHandler;
import com.google.gwt.event.dom.client.MouseUpEvent;
import com.google.gwt.event.dom.client.MouseUpHandler;
import com.google.gwt.event.logical.shared.ValueChangeEvent;
import com.google.gwt.event.logical.shared.ValueChangeHandler;
import com.google.gwt.event.shared.EventBus;
import com.google.gwt.user.client.ui.FocusWidget;
import com.google.gwt.user.client.ui.Widget;
import com.google.gwt.view.client.HasData;
import com.google.gwt.view.client.SelectionChangeEvent;
import com.google.gwt.view.client.SelectionModel;
import com.google.inject.Inject;
import com.soltevo.mobius.client.CommonMobiusResources;
import com.soltevo.mobius.client.event.ValidatableValueChangedEvent;
import com.soltevo.mobius.client.widget.HasValidatedValue;
import com.soltevo.mobius.client.widget.SingleSelectListBox;
import com.soltevo.mobius.client.widget.ValidatedValueBox;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;
import java.util.logging.Logger;

import javax.validation.ConstraintViolation;

public class ViewValidator implements BlurHandler, KeyUpHandler,
		MouseUpHandler, SelectionChangeEvent.Handler, ValueChangeHandler {
	
	private List<HasValidatedValue> validatedValueHolders = new ArrayList<HasValidatedValue>();
	private EventBus eventBus;
	private CommonMobiusResources resources;
	private static Logger logger = Logger.getLogger(ViewValidator.class.getName());

	@Inject
	public ViewValidator(EventBus eventBus, CommonMobiusResources resources) {
		this.eventBus = eventBus;
		this.resources = resources;
	}
	
	public void addValidatedValueHolder(Widget wrappedValueBox, String validationKey) {
		validatedValueHolders.add(new ValidatedValueBox(wrappedValueBox, validationKey, resources));
		// Only the first matching branch applies, so a SingleSelectListBox gets just the
		// value-change handler. A widget matching none of the three kinds still shows messages but
		// fires no events.
		if (wrappedValueBox instanceof SingleSelectListBox) {
			SingleSelectListBox listBox = (SingleSelectListBox) wrappedValueBox;
			listBox.addValueChangeHandler(this);
		} else if (wrappedValueBox instanceof FocusWidget) {
			FocusWidget fWidget = (FocusWidget)wrappedValueBox;
			fWidget.addBlurHandler(this);
			fWidget.addKeyUpHandler(this);
			fWidget.addMouseUpHandler(this);
		} else if (wrappedValueBox instanceof HasData) {
	        @SuppressWarnings("rawtypes")
			HasData hdWidget = (HasData) wrappedValueBox;
	        SelectionModel<?> sm = hdWidget.getSelectionModel();
	        // A HasData widget without a selection model gets no listener here, so its selection
	        // changes do not trigger validation.
	        if (null != sm) {
	        	sm.addSelectionChangeHandler(this);
	        } else {
	        	logger.finer("Null selectionModel detected for HasData object.");
	        }
		}
	}
	
	/**
	 * Returns NONE for an empty set or when no violation matches a registered key. When several
	 * violations match the same holder, the one that comes last in the set's iteration order is
	 * the message left showing.
	 */
	public <M> Validatable.ViolationType handleViolations(Set<ConstraintViolation<M>> violations) {
		Validatable.ViolationType worstType = Validatable.ViolationType.NONE;
		// Clears every holder first, so fields that no longer have a violation lose their old
		// message.
		resetViolations();
		for (ConstraintViolation<M> violation : violations) {
			for (HasValidatedValue hasValidatedValue : validatedValueHolders) {
				if (Validatable.ViolationProperty.get(violation).equals(hasValidatedValue.getValidationKey())) {
					Validatable.ViolationType type = Validatable.ViolationType.getViolationType(violation);
					hasValidatedValue.setValidationMessage(violation.getMessage(), type);
					worstType = Validatable.ViolationType.getWorstType(type, worstType);
				}
			}
		}
		return worstType;
	}
	
	public void resetViolations() {
		for (HasValidatedValue hasValidatedValue : validatedValueHolders) {
			hasValidatedValue.setValidationMessage("", Validatable.ViolationType.NONE);
		}
	}

	@Override
	public void onBlur(BlurEvent event) {
		logger.fine("blur event");
		ValidatableValueChangedEvent.fire(eventBus);
	}

	@Override
	public void onKeyUp(KeyUpEvent event) {
		logger.fine("key up event");
		ValidatableValueChangedEvent.fire(eventBus);
	}

	@Override
	public void onMouseUp(MouseUpEvent event) {
			logger.fine("mouse up event");
			
			if (Scheduler.get() != null) {
			// Defers the event by 20 ms; the command returns false, so it runs once rather than
			// repeating.
			Scheduler.get().scheduleFixedDelay(
					new Scheduler.RepeatingCommand() {
	
					@Override
						public boolean execute() {
						ValidatableValueChangedEvent.fire(eventBus);
						return false;
						}
				}, 20);
			} else {
				// no scheduler available: fire immediately
				ValidatableValueChangedEvent.fire(eventBus);
			}
	}

	@Override
	public void onSelectionChange(SelectionChangeEvent event) {
		logger.fine("selection change event");
		ValidatableValueChangedEvent.fire(eventBus);
	}

	@Override
	public void onValueChange(ValueChangeEvent arg0) {
		logger.fine("value change event");
		ValidatableValueChangedEvent.fire(eventBus);
	}

}
