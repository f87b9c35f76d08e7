/*
 * Answers GET /heartbeat requests that carry origin and restSession parameters by proving that a
 * RHEV API session can be obtained and used. The two parameters are wrapped in a RHEVServerInfo
 * and passed to the inherited getRhevApi, and getTime is then called as a round trip. Any
 * exception goes on to Spring, while success yields a ListResponse serialized as JSON with the
 * message "Succeeded".
 */
package com.soltevo.mobius.rest.heartbeat;

import com.soltevo.mobius.server.BaseRHEVActionHandler;
import com.soltevo.mobius.server.rhev.RHEVConnectionException;
import com.soltevo.mobius.shared.RHEVServerInfo;

import org.ovirt.engine.sdk.Api;
import org.springframework.stereotype.Controller;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.ResponseBody;

@Controller
@RequestMapping("/heartbeat")
public class Heartbeat extends BaseRHEVActionHandler {

	/**
	 * The params attribute narrows the mapping, so only requests that carry both origin and
	 * restSession in the query are routed to this method.
	 */
	@RequestMapping(method = RequestMethod.GET, produces = "application/json", params = {
			"origin", "restSession" })
	public @ResponseBody
	ListResponse hearbeat(@RequestParam("origin") String origin,
			@RequestParam("restSession") String restSession) throws Exception {

		// If no exception occurs, succeeds.
		RHEVServerInfo serverInfo = new RHEVServerInfo(origin, restSession);
		try {
			Api rhevApi = this.getRhevApi(serverInfo);
			// The returned time is discarded; the call exists only so that an unusable session or
			// origin raises an exception before success is reported.
			rhevApi.getTime();
		} catch (RHEVConnectionException e) {
			// The trace is printed and the same exception is rethrown, so the caller still
			// receives the connection failure.
			e.printStackTrace();
			throw e;
		}

		return new ListResponse("Succeeded");
	}

	private static class ListRequest {
		String origin;
		String restSession;

		public ListRequest() {
		}

		public ListRequest(String origin, String restSession) {
			super();
			this.origin = origin;
			this.restSession = restSession;
		}

		public String getOrigin() {
			return origin;
		}

		public void setOrigin(String origin) {
			this.origin = origin;
		}

		public String getRestSession() {
			return restSession;
		}

		public void setRestSession(String restSession) {
			this.restSession = restSession;
		}
	}

	/**
	 * The getter for message is what the JSON converter uses to emit the single message property
	 * of the response.
	 */
	private class ListResponse {
		String message;

		public ListResponse() {
		}

		public ListResponse(String message) {
			this.message = message;
		}

		public String getMessage() {
			return message;
		}

		public void setMessage(String message) {
			this.message = message;
		}
	}
}
