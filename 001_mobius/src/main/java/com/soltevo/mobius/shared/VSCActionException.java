package com.soltevo.mobius.shared;

import com.gwtplatform.dispatch.shared.ActionException;

/**
 * This class formats exception handling.
 *
 */
public class VSCActionException extends ActionException {
	private static final long serialVersionUID = -7594058412179966437L;
	private static final String REGEX_CLASSNAME = "([a-zA-Z_$][a-zA-Z0-9_$]*[.])+[a-zA-Z_$][a-zA-Z0-9_$]*"; //$NON-NLS-1$
	/**
	 * The whole message must match: a leading newline, then "code" lines, "reason" lines and
	 * "detail" lines, each a single word.
	 */
	private static final String REGEX_SERVEREXCEPTION = "\ncode\\s*:\\s[0-9]+\nreason:\\s\\w+\ndetail:\\s\\w+"; //$NON-NLS-1$

	/**
	 * Empty constructor
	 */
	public VSCActionException() {
	}

	/**
	 * Exception with custom message
	 * @param message
	 */
	public VSCActionException(String message) {
		super(getExceptionMessage(message));
	}

	/**
	 * Exception with custom cause.
	 * @param cause
	 */
	public VSCActionException(Throwable cause) {
		super(getExceptionMessage(cause));
	}

	/**
	 * Exception with custom message and cause
	 * @param message
	 * @param cause
	 */
	public VSCActionException(String message, Throwable cause) {
		// The cause's text is appended in parentheses only when it differs after stripping.
		// Example: "Save failed" with cause "java.io.IOException: disk full" gives "Save failed
		// (disk full)".
		super(getExceptionMessage(message) + (getExceptionMessage(cause).equals(getExceptionMessage(message)) ? "" : " (" + getExceptionMessage(cause) + ")")); //$NON-NLS-1$ //$NON-NLS-2$
	}

	/**
	 * Get exception message from cause
	 * @param e
	 * @return
	 */
	public static String getExceptionMessage(Throwable e) {
		// e must be non-null; its message is then stripped by the String overload.
		return getExceptionMessage(e.getMessage());
	}

	/**
	 * Get Exception message.
	 * @param m
	 * @return
	 */
	public static String getExceptionMessage(String m) {
		// A null message becomes "", so callers always get a non-null string.
		if (m == null) {
			return"";
		}
		if (m.matches(REGEX_SERVEREXCEPTION)) {
			// 8 is the length of "detail: ", so only the detail word is returned.
			return m.substring(m.indexOf("detail: ") + 8); //$NON-NLS-1$
		}
		// Strips a package-qualified class-name prefix, e.g. "java.io.IOException: disk full"
		// becomes "disk full". The prefix needs at least one dot, so "Error: x" is left unchanged.
		if (m.contains(": ") && m.substring(0, m.indexOf(": ")).matches(REGEX_CLASSNAME)) {
			return m.substring(m.indexOf(": ") + 2);
		}
		return m;
	}
}
