package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;

import java.util.List;

/**
 * Returns the clone names that are already taken.
 */
public class ValidateCloneNameActionResult implements Result {
	private List<String> invalidNames;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private ValidateCloneNameActionResult() {
	}

	public ValidateCloneNameActionResult(List<String> invalidNames) {
		this.invalidNames = invalidNames;
	}

	/**
	 * @return the invalidNames
	 */
	public List<String> getInvalidNames() {
		return invalidNames;
	}
}
