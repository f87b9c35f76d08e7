/*
 * Carries the user preferences back as a dispatch result; the private no-argument constructor lets
 * GWT serialization rebuild it, and the public one sets its single field.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.UserPreferences;

/**
 * Returns the stored user preferences.
 */
public class LoadUserPreferencesActionResult implements Result {
	private UserPreferences preferences;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private LoadUserPreferencesActionResult() {
	}

	public LoadUserPreferencesActionResult(UserPreferences preferences) {
		this.preferences = preferences;
	}

	/**
	 * @return the preferences
	 */
	public UserPreferences getPreferences() {
		return preferences;
	}
}
