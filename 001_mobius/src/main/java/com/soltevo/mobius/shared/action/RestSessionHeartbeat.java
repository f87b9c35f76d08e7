/*
 * A dispatch action whose only payload is the server connection info, typed to return an empty
 * heartbeat result. GWT serialization uses the private no-argument constructor, the public one
 * sets the field, and toString adds the server info after the class name for logging.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.UnsecuredActionImpl;
import com.soltevo.mobius.shared.RHEVServerInfo;
import com.soltevo.mobius.shared.util.Utils;

/**
 * Keeps the engine's REST session alive.
 */
public class RestSessionHeartbeat extends UnsecuredActionImpl<RestSessionHeartbeatResult> {
	private RHEVServerInfo serverInfo;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private RestSessionHeartbeat() {
	}

	public RestSessionHeartbeat(RHEVServerInfo serverInfo) {
		this.serverInfo = serverInfo;
	}

	/**
	 * @return the serverInfo
	 */
	public RHEVServerInfo getServerInfo() {
		return serverInfo;
	}

	@Override
	public String toString() {
		return Utils.getSimpleName(RestSessionHeartbeat.class) + ": serverInfo = " + serverInfo;
	}
}
