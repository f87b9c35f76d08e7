/*
 * An empty result for the heartbeat action; it holds no fields.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;

/**
 * Carries no data.
 */
public class RestSessionHeartbeatResult implements Result {

	public RestSessionHeartbeatResult() {
	}
}
