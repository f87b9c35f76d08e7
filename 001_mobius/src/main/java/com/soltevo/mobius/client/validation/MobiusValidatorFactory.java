/*
 * Supplies GWT client-side bean validation with a validator generated at compile time through
 * GWT.create. That validator covers only the classes and groups listed in the GwtValidation
 * annotation.
 */
package com.soltevo.mobius.client.validation;

import com.google.gwt.core.client.GWT;
import com.google.gwt.validation.client.AbstractGwtValidatorFactory;
import com.google.gwt.validation.client.GwtValidation;
import com.google.gwt.validation.client.impl.AbstractGwtValidator;
import com.soltevo.mobius.shared.CloningModel;
import com.soltevo.mobius.shared.ConnectionInfoDto;
import com.soltevo.mobius.shared.DomainProvisioningModel;
import com.soltevo.mobius.shared.ResizeModel;
import com.soltevo.mobius.shared.UserPreferences;
import com.soltevo.mobius.shared.validation.ClientGroup;

import javax.validation.Validator;
import javax.validation.groups.Default;

public final class MobiusValidatorFactory extends
    AbstractGwtValidatorFactory {

  /**
   * Validator that is capable of validating {@link CloningModel} objects.
   */
  @GwtValidation(value = { CloningModel.class, ConnectionInfoDto.class, DomainProvisioningModel.class, UserPreferences.class, ResizeModel.class },
		  groups = {Default.class, ClientGroup.class})
  public interface GwtValidator extends Validator {
  }

  @Override
  public AbstractGwtValidator createValidator() {
    return GWT.create(GwtValidator.class);
  }
}
