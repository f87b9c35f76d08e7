/*
 * Empty result, returned once the clone request has been handled.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;

/**
 * Carries no data.
 */
public class CloneVMActionResult implements Result {

	public CloneVMActionResult() {
	}
}
