/*
 * Wraps the VersionInfoDto returned for a GetVersionInfoAction.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;
import com.soltevo.mobius.shared.VersionInfoDto;
import com.soltevo.mobius.shared.util.Utils;

public class GetVersionInfoActionResult implements Result {
	private VersionInfoDto versionInfo;

	@SuppressWarnings("unused")
	private GetVersionInfoActionResult() {}

	public GetVersionInfoActionResult(VersionInfoDto versionInfo) {
		this.versionInfo = versionInfo;
	}

	public VersionInfoDto getVersionInfo() {
		return versionInfo;
	}

	@Override
	public String toString() {
		// A null payload is written as the literal text null instead of calling toString on it, so
		// logging an empty result does not throw.
		return Utils.getSimpleName(GetVersionInfoActionResult.class.getName()) + ": " + (versionInfo == null ? "null" : versionInfo.toString());
	}

}
