package com.soltevo.mobius.client.widget;

import com.soltevo.mobius.client.validation.Validatable;

/**
 * A value holder that shows the violation found for its validation key.
 */
public interface HasValidatedValue {

    String getValidationKey();

    /**
     * An empty message with type NONE clears what is shown.
     */
    void setValidationMessage(String message, Validatable.ViolationType type);
}
