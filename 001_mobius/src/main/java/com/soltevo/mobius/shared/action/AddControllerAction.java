/*
 * Carries a connection description and a server description from the client to the dispatch
 * handler that adds a controller, whose reply is typed as AddControllerActionResult. Both values
 * are fixed at construction and read back through getters, and equality, hashing and the text form
 * are all built from those same two fields.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.ConnectionInfoDto;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * This class is used to get the actionresult in the service to be executed in the
 * client side. 
 *
 */
public class AddControllerAction extends UnsecuredActionImpl<AddControllerActionResult> {
	private ConnectionInfoDto connectionInfo;
	private RHEVServerInfo serverInfo;

	/**
	 * The no-argument constructor leaves both fields null so that serialization can create the
	 * object before filling it in.
	 */
	@SuppressWarnings("unused")
	private AddControllerAction() {}

	/**
	 * Action to add the controller.
	 * @param connectionInfo
	 * @param serverInfo
	 */
	public AddControllerAction(ConnectionInfoDto connectionInfo, RHEVServerInfo serverInfo) {
		this.connectionInfo = connectionInfo;
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the ConnectionInfoDto
	 */
	public ConnectionInfoDto getConnectionInfo() {
		return connectionInfo;
	}

	/**
	 * @return the RHEVServerInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public boolean equals(Object obj) {
		if ((obj == null) || (!(obj instanceof AddControllerAction))) {
			return false;
		}
		AddControllerAction other = (AddControllerAction) obj;
		if (Utils.eq(other.connectionInfo, connectionInfo) && Utils.eq(other.serverInfo, serverInfo)) {
			return true;
		}
		return false;
	}

	@Override
	public int hashCode() {
		// Starts at 50 and adds the hash of each non-null field, so an action with both fields
		// null hashes to 50.
		int hashCode = 50;
		if (connectionInfo != null) {
			hashCode += connectionInfo.hashCode();
		}
		if (serverInfo != null) {
			hashCode += serverInfo.hashCode();
		}
		return hashCode;
	}

	@Override
	public String toString() {
		StringBuilder builder = new StringBuilder();
		builder.append(Utils.getSimpleName(AddControllerAction.class));
		builder.append("connectionInfo=");
		builder.append(connectionInfo);
		builder.append(" serverInfo=");
		builder.append(serverInfo);
		return builder.toString();
	}
}
