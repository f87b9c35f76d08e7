package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;

/**
 * Returns the URL the zipped logs are downloaded from.
 */
public class ExportLogsActionResult implements Result {
	private String key;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private ExportLogsActionResult() {
	}

	public ExportLogsActionResult(String key) {
		this.key = key;
	}

	/**
	 * @return the key
	 */
	public String getKey() {
		return key;
	}
}
