package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.ConnectionInfoDto;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

import javax.validation.constraints.NotNull;

/**
 * This class is used to get the actionresult in the service to be executed in the
 * client side. 
 *
 */
public class EditControllerAction extends UnsecuredActionImpl<EditControllerActionResult> { 
	private ConnectionInfoDto connectionInfo;
	private String controllerId;
	private RHEVServerInfo serverInfo;

	/**
	 * No-argument constructor for the serializer; all fields stay null.
	 */
	@SuppressWarnings("unused")
	private EditControllerAction() {}

	/**
	 * Action to edit the controller.
	 * @param connectionInfo
	 * @param controllerId
	 * @param serverInfo
	 */
	public EditControllerAction(@NotNull ConnectionInfoDto connectionInfo, @NotNull String controllerId, RHEVServerInfo serverInfo) {
		this.connectionInfo = connectionInfo;
		this.controllerId = controllerId;
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the ConnectionInfoDto
	 */
	public ConnectionInfoDto getConnectionInfo() {
		return connectionInfo;
	}

	/**
	 * @return the controllerId
	 */
	public String getControllerId() {
		return controllerId;
	}
	
	/**
	 * @return the RHEVServerInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj instanceof EditControllerAction)) {
			EditControllerAction other = (EditControllerAction) obj;
			// All three fields must match, including serverInfo.
			if (Utils.eq(other.connectionInfo, connectionInfo) && Utils.eq(other.controllerId, controllerId) && Utils.eq(other.serverInfo, serverInfo)) {
				return true;
			}
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Null fields add nothing. Every summed field is compared in equals, so equal actions hash
		// alike.
		int hashCode = 23;
		if (connectionInfo != null) {
			hashCode += connectionInfo.hashCode();
		}
		if (controllerId != null) {
			hashCode += controllerId.hashCode();
		}
		if (serverInfo != null) {
			hashCode += serverInfo.hashCode();
		}
		return hashCode;
	}
}
