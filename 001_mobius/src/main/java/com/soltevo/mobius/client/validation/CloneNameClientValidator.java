/*
 * Adds a server-side check to clone-name validation and caches its result on the model as a
 * "cloneName" violation keyed by the inputs that were checked. Bean validation calls isValid
 * synchronously, but the server answer comes back asynchronously. So the first pass stores a
 * VALIDATING placeholder and reports the field as invalid. The callback then stores the real
 * outcome and fires ValidatableValueChangedEvent. On the next validation pass the cached violation
 * is reused as long as name, starting number, increment and clone count are unchanged. Changing
 * any of them discards the cache and starts a new server call.
 */
package com.soltevo.mobius.client.validation;

import com.soltevo.mobius.client.core.WarningCallback;
import com.soltevo.mobius.client.event.ValidatableValueChangedEvent;
import com.soltevo.mobius.shared.CachedViolation;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.action.ValidateCloneNameAction;
import com.soltevo.mobius.shared.action.ValidateCloneNameActionResult;
import com.soltevo.mobius.shared.util.Utils;
import com.soltevo.mobius.shared.validation.CloneNameValidator;
import com.soltevo.mobius.shared.validation.MobiusValidator;

import java.io.Serializable;
import java.util.List;

import javax.validation.ConstraintValidatorContext;

public class CloneNameClientValidator extends CloneNameValidator<CloneNameClient> {

	/**
	 * Snapshot of the four inputs that decide a clone-name check; equals compares all four fields,
	 * with the name compared through Utils.eq.
	 */
	private class CloneNameValues implements Serializable {
		
		private static final long serialVersionUID = -6920657884204668378L;

		private final int starting;
		private final int increment;
		private final int number;
		private final String name;
		
		public CloneNameValues(String name, int starting, int increment, int number) {
			this.name = name;
			this.starting = starting;
			this.increment = increment;
			this.number = number;
		}

		@Override
		public boolean equals(Object obj) {
			if (obj instanceof CloneNameValues) {
				CloneNameValues other = (CloneNameValues)obj;
				if (Utils.eq(other.name, this.name) && other.starting == this.starting
						&& other.increment == this.increment
						&& other.number == this.number) {
					return true;
				}
			}
			return false;
		}		
	}
	
	@Override
	public void initialize(CloneNameClient constraintAnnotation) {
	}
	
	@Override
	public boolean isValid(CloningModel dto, ConstraintValidatorContext context) {
		if (!super.isValid(dto, context)) {
			return false;
		}
		final CloneNameValues cloneNameValues = new CloneNameValues(dto.getCloneName(), dto.getStartingCloneNumber(),
				dto.getCloneIncrementNumber(), dto.getNumberOfClones()); 
		Validatable.ViolationType violationType;
		final CachedViolation existingViolation = dto.getViolation("cloneName");
		if (null != existingViolation) {
			violationType = existingViolation.getViolationType();
			// A server check is still pending, so the placeholder is reported again and no second
			// request is sent.
			if (violationType == Validatable.ViolationType.VALIDATING) {
				addViolation(context, existingViolation);
				return false;
			} else {
				// The cached result matches the current inputs. NONE means the server found no
				// conflict, and any other type is shown again without a new request.
				if (existingViolation.getValue().equals(cloneNameValues)) {
					if (violationType == Validatable.ViolationType.NONE) {
						return true;
					} else {
						addViolation(context, existingViolation);
						return false;
					}
				}
			}
		}
		// The cached result is stale or absent, so it is dropped before a new request is sent.
		dto.removeViolation("cloneName");
		getDispatcher().execute(new ValidateCloneNameAction(dto.getCloneName(), dto.getNumberOfClones(), dto.getStartingCloneNumber(),
				dto.getCloneIncrementNumber(), getServerInfo()), new WarningCallback<ValidateCloneNameActionResult>(getEventBus()) {

			@Override
			public void doOnFailure(Throwable caught) {
				CachedViolation violation = new CachedViolation();
				violation.setValue(cloneNameValues);
				violation.setProperty("cloneName");
				violation.setMessage(MobiusValidator.getMessages().errorValidatingCloneName());
				violation.setViolationType(Validatable.ViolationType.WARNING);
				dto.addViolation(violation);
				// Fires the event so that listeners on the validation event bus can validate again
				// and pick up the cached result.
				ValidatableValueChangedEvent.fire(MobiusValidator.getEventBus());
			}

			@Override
			public void onSuccess(ValidateCloneNameActionResult result) {
				List<String> invalidNames = result.getInvalidNames();
				CachedViolation violation = new CachedViolation();
				violation.setValue(cloneNameValues);
				violation.setProperty("cloneName");
				if (invalidNames.isEmpty()) {
					violation.setViolationType(Validatable.ViolationType.NONE);
				} else if (invalidNames.size() == 1) {
					violation.setMessage(MobiusValidator.getMessages().cloneNameExists(invalidNames.get(0)));
					violation.setViolationType(Validatable.ViolationType.ERROR);
				} else {
					StringBuilder nameList = new StringBuilder();
					for (String name : invalidNames) {
						if (nameList.length() != 0) {
							nameList.append(", ");
						}
						nameList.append(name);
					}
					violation.setMessage(MobiusValidator.getMessages().cloneNamesExist(nameList.toString()));
					violation.setViolationType(Validatable.ViolationType.ERROR);
				}
				dto.addViolation(violation);
				ValidatableValueChangedEvent.fire(MobiusValidator.getEventBus());
			}
		});
		CachedViolation violation = new CachedViolation();
		violation.setValue(cloneNameValues);
		violation.setProperty("cloneName");
		violation.setMessage(getMessages().validatingCloneName());
		violation.setViolationType(Validatable.ViolationType.VALIDATING);
		// The callback may already have stored a result by the time execute returns; this check
		// keeps the placeholder from replacing it.
		if (null == dto.getViolation("cloneName")) {
			dto.addViolation(violation);
			addViolation(context, violation);
		}
		// Reports invalid while waiting, whether or not the placeholder was added; the real
		// verdict arrives on a later validation pass.
		return false;
	}

}
