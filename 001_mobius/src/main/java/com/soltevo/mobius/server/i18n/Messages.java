package com.soltevo.mobius.server.i18n;

import com.google.inject.Inject;
import com.soltevo.mobius.server.guice.ServerModule;

import java.text.MessageFormat;
import java.util.ResourceBundle;

/**
 * The server's texts, looked up by {@link MessageKey} in Messages.properties.
 */
public class Messages {
	/**
	 * Injected by the server module; read directly when used before that.
	 */
	@Inject
	@Mobius
	private static ResourceBundle bundle;

	/**
	 * The text of the key, with the arguments filled into its {0}, {1} placeholders.
	 */
	public static String getString(MessageKey key, Object... args) {
		if (bundle == null) {
			bundle = ResourceBundle.getBundle(ServerModule.MESSAGES_BUNDLE);
		}
		String text = bundle.getString(key.name());
		return args.length == 0 ? text : MessageFormat.format(text, args);
	}
}
