package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;

import java.util.Set;

/**
 * Returns the ids of the controllers that were deleted and of those that were not.
 */
public class DeleteControllerActionResult implements Result {
	private Set<String> successes;
	private Set<String> failures;

	/**
	 * For serialization only.
	 */
	@SuppressWarnings("unused")
	private DeleteControllerActionResult() {
	}

	public DeleteControllerActionResult(Set<String> successes, Set<String> failures) {
		this.successes = successes;
		this.failures = failures;
	}

	/**
	 * @return the successes
	 */
	public Set<String> getSuccesses() {
		return successes;
	}

	/**
	 * @return the failures
	 */
	public Set<String> getFailures() {
		return failures;
	}
}
