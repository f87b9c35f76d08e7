package com.soltevo.mobius.server.validation;

import com.soltevo.mobius.server.i18n.Mobius;

import java.util.Locale;
import java.util.ResourceBundle;

import javax.inject.Inject;
import javax.validation.MessageInterpolator;

/**
 * Implementation of the message interpolator interface required by the JSR 303
 * bean validation framework. It takes a message key and uses the Message
 * module's translated string bundle to look up the appropriate message text.
 * 
 * 
 */
public class MobiusMessageInterpolator implements
		javax.validation.MessageInterpolator {

	/**
	 * Translated string bundle injected from the message module.
	 */
	@Mobius
	@Inject
	private static ResourceBundle messages;

	@Override
	public String interpolate(String messageTemplate, javax.validation.MessageInterpolator.Context context) {
		// Get the string between the '{' and '}' characters.
		int left = messageTemplate.indexOf("{");
		// Only the first '{' and the first '}' are used; any text outside them is dropped.
		int right = messageTemplate.indexOf("}");
		
		// If the annotation does not use message braces, return 
		// the message as-is
		if (left == -1 || right == -1) {
			// Templates without braces are already literal text.
			return messageTemplate;
		}
		
		String key = messageTemplate.substring(left+1, right);
		
		// The key between the braces must exist in the bundle.
		return messages.getString(key);
	}
	@Override
	public String interpolate(String messageTemplate, javax.validation.MessageInterpolator.Context context,
			Locale locale) {
		// The locale argument is ignored; the injected bundle supplies the text.
		return interpolate(messageTemplate,context);
	}
}
