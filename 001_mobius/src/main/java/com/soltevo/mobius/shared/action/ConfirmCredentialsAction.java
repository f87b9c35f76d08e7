package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Checks the credentials a user typed against the ones stored for a controller.
 */
public class ConfirmCredentialsAction extends UnsecuredActionImpl<ConfirmCredentialsActionResult> {
	private String controllerId;
	private String username;
	private String password;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private ConfirmCredentialsAction() {
	}

	public ConfirmCredentialsAction(String controllerId, String username, String password) {
		this.controllerId = controllerId;
		this.username = username;
		this.password = password;
	}

	/**
	 * @return the controllerId
	 */
	public String getControllerId() {
		return controllerId;
	}

	/**
	 * @return the username
	 */
	public String getUsername() {
		return username;
	}

	/**
	 * @return the password
	 */
	public String getPassword() {
		return password;
	}

	@Override
	public String toString() {
		return Utils.getSimpleName(ConfirmCredentialsAction.class) + ": controllerId = " + controllerId + ", username = " + username;
	}
}
