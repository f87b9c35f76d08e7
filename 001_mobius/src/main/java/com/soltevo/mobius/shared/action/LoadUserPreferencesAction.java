package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;

/**
 * An unsecured action to load a user's preferences.
 */
public class LoadUserPreferencesAction extends UnsecuredActionImpl<LoadUserPreferencesActionResult> {
	/**
	 * This is the only field sent, and it carries no user identity of its own.
	 */
	private RHEVServerInfo serverInfo;
	
	/**
	* Default constructor, required for GWT serialization for the BeanMapper
	*/
	protected LoadUserPreferencesAction() {
		serverInfo = null;
	}
	
	/**
	 * Create a new action to load the user preferences from the given server information.
	 */
	public LoadUserPreferencesAction(RHEVServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}
	
	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}
}
