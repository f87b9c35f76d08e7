/*
 * Checks on the server that a CloningModel's clone names do not match existing virtual machines.
 * It runs the shared clone-name checks from the superclass first, then builds a
 * ValidateCloneNameAction from the name, count, starting number, increment and server info and
 * executes it through a new handler. Names the result reports as invalid, or any exception, become
 * a violation on the cloneName property and reject the model.
 */
package com.soltevo.mobius.server.validation;

import com.soltevo.mobius.server.ValidateCloneNameActionHandler;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.action.ValidateCloneNameAction;
import com.soltevo.mobius.shared.action.ValidateCloneNameActionResult;
import com.soltevo.mobius.shared.validation.CloneNameValidator;

import javax.validation.ConstraintValidatorContext;

/**
 * Server-side implementation of the {@link CloneNameServer} constraint
 * validator.
 *
 */
public class CloneNameServerValidator extends
		CloneNameValidator<CloneNameServer> {

	@Override
	public void initialize(CloneNameServer constraintAnnotation) {
		// nothing to do here
	}

	@Override
	public boolean isValid(CloningModel value,
			ConstraintValidatorContext context) {
		
		// If the superclass checks fail, this returns false at once and the server lookup is
		// skipped.
		if(!super.isValid(value, context)) return false;
		
		ValidateCloneNameAction action = new ValidateCloneNameAction(
				value.getCloneName(), value.getNumberOfClones(),
				value.getStartingCloneNumber(),
				value.getCloneIncrementNumber(),
				value.getServerInfo());
		
		ValidateCloneNameActionHandler handler = new ValidateCloneNameActionHandler();
		
		try {
			ValidateCloneNameActionResult r = handler.execute(action, null);
			
			if(r.getInvalidNames() != null && !r.getInvalidNames().isEmpty()) {
				String msg;
				// Exactly one name gives a singular message; two or more are listed through the
				// list's toString.
				if(r.getInvalidNames().size() == 1)
					msg = "A Virtual Machine with the name " + 
							r.getInvalidNames().get(0) + " already exists.";
				else
					msg = "Virtual Machines with the following names already exists: " 
							+ r.getInvalidNames().toString();
				addViolation(context, msg, "cloneName");
				return false;
			}
		}
		
		catch(Exception e) {
			// If the lookup throws, a violation is added and the name is rejected.
			e.printStackTrace();// something went wrong
			addViolation(context, "The clone names could not be checked against existing Virtual Machines.", "cloneName");
			return false;
		}
		// Reached only when the result has no invalid names, either a null or an empty list.
		return true;
	}
}
