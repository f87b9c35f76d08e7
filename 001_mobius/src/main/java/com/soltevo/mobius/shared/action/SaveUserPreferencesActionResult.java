package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.UserPreferences;

/**
 * Returns the user preferences as saved.
 */
public class SaveUserPreferencesActionResult implements Result {
	private UserPreferences userPreferences;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private SaveUserPreferencesActionResult() {
	}

	public SaveUserPreferencesActionResult(UserPreferences userPreferences) {
		this.userPreferences = userPreferences;
	}

	/**
	 * @return the userPreferences
	 */
	public UserPreferences getUserPreferences() {
		return userPreferences;
	}
}
