package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.UserPreferences;
import com.soltevo.mobius.shared.util.Utils;

/**
 * This action persists the UserPreferences object.
 */
public class SaveUserPreferencesAction extends UnsecuredActionImpl<SaveUserPreferencesActionResult> {
	/* Serialized */
	private UserPreferences prefs;
	private RHEVServerInfo serverInfo;
	
	/**
	 * Default empty constructor needed for GWT serialization.
	 */
	public SaveUserPreferencesAction() {
		// Public, unlike the serialization constructors of the other actions, so any caller can
		// build an empty action.
		prefs = null;
		serverInfo = null;
	}
	
	/**
	 * Create the save action using the given <tt>prefs</tt>.
	 * 
	 * @param prefs - UserPreferences obtained after a load.
	 * @param serverInfo - The RhevServerInfo on which this action should be run.
	 */
	public SaveUserPreferencesAction(UserPreferences prefs, RHEVServerInfo serverInfo) {
		this.prefs = prefs;
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the prefs
	 */
	public UserPreferences getPrefs() {
		return prefs;
	}
	
	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public boolean equals(Object o) {
		if (o instanceof SaveUserPreferencesAction) {
			SaveUserPreferencesAction other = (SaveUserPreferencesAction) o;
			if (Utils.eq(other.prefs, prefs) && Utils.eq(other.serverInfo, serverInfo)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * The hash uses prefs only, so actions that differ only in serverInfo share a hash. Null prefs
	 * gives 31.
	 */
	@Override
	public int hashCode() {
		if (prefs == null) {
			return 31;
		} else {
	        return prefs.hashCode();
		}	
	}
  
	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append("SaveUserPreferencesAction [");
		// serverInfo is not printed. Null prefs prints as "null".
		builder.append("\n    User Preferences: " +
				(prefs == null ? "null" : prefs.toString()) + ']');
		return builder.toString(); 
	}
}
