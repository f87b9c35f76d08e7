/*
 * Flags a clone count from 256 to 2000 as a warning rather than an error, returning false with a
 * WARNING violation on numberOfClones; counts outside that range pass this check.
 */
package com.soltevo.mobius.shared.validation;

import com.soltevo.mobius.client.validation.Validatable;
import com.soltevo.mobius.shared.CachedViolation;
import com.soltevo.mobius.shared.CloningModel;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Adds warnings if there are excessive clones being made.
 * 
 * 
 */
public class CloneNumberValidator extends MobiusValidator implements ConstraintValidator<CloneNumber, CloningModel>
{

    @Override
    public void initialize(CloneNumber constraintAnnotation)
    {
    }

    @Override
    public boolean isValid(CloningModel model, ConstraintValidatorContext context)
    {
        if (model.getNumberOfClones() > 255 && model.getNumberOfClones() <= 2000)
        {
            final CachedViolation violation = new CachedViolation();
            violation.setValue(model.getNumberOfClones());
            violation.setProperty("numberOfClones");
            violation.setMessage(getMessages().cloneNumberWarning());
            violation.setViolationType(Validatable.ViolationType.WARNING);
            // The inherited helper builds the node from type and property, here
            // WARNING.numberOfClones, which keeps the violation type in the path.
            addViolation(context, violation);

            return false;
        }

        return true;
    }

}
