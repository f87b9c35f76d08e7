/*
 * Hands the GWT-generated ValidationMessages constants to the GWT base resolver, so that user
 * validation messages come from that localized constants interface.
 */
package com.soltevo.mobius.client.validation;

import com.google.gwt.core.client.GWT;
import com.google.gwt.i18n.client.ConstantsWithLookup;
import com.google.gwt.validation.client.AbstractValidationMessageResolver;
import com.google.gwt.validation.client.UserValidationMessagesResolver;
import com.soltevo.mobius.client.i18n.ValidationMessages;

public class MobiusValidationMessagesResolver extends
		AbstractValidationMessageResolver implements UserValidationMessagesResolver {

	protected MobiusValidationMessagesResolver() {
		super((ConstantsWithLookup) GWT.create(ValidationMessages.class));
	}
}
