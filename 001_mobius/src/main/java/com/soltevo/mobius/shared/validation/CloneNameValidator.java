/*
 * Validates a cloning model's clone name, letting an empty name pass and reporting the first
 * failure on the cloneName node. Windows VMs are limited to 15 characters once the clone number is
 * added, and the name, with its $ID marker removed, may hold only letters, digits, underscore, dot
 * and hyphen.
 */
package com.soltevo.mobius.shared.validation;

import com.google.gwt.regexp.shared.RegExp;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.util.Utils;

import java.lang.annotation.Annotation;

import javax.validation.ConstraintValidator;
import javax.validation.ConstraintValidatorContext;

/**
 * Validates that the clone name is valid
 * 
 */
public abstract class CloneNameValidator<A extends Annotation> extends MobiusValidator implements ConstraintValidator<A, CloningModel>
{

    private static final RegExp NAME_PATTERN = RegExp.compile("^[A-Za-z0-9_\\.\\-]*$");

    @Override
    public boolean isValid(CloningModel model, ConstraintValidatorContext context)
    {
        if (Utils.isEmpty(model.getCloneName()))
        {
            return true;
        }
        else if (model.isVMWindows() && getMaxNameSize(model) > 15)
        {
            addViolation(context, getMessages().maxCloneNameWindows(), "cloneName");
            return false;
        }
        else if (!NAME_PATTERN.test(model.getCloneName().replace("$ID", "")))
        {
            addViolation(context, getMessages().invalidCloneNamePattern(), "cloneName");
            return false;
        }
        return true;
    }

    /**
     * Estimates the longest generated name as the name's length plus the digit count of the clone
     * total; a 12-character name with 150 clones gives 15, which still passes.
     */
    private int getMaxNameSize(CloningModel model)
    {
        if (model.getNumberOfClones() == 1)
        {
            return model.getCloneName().length();
        }
        else
        {
            return model.getCloneName().length() + String.valueOf(model.getNumberOfClones()).length();
        }
    }

}
