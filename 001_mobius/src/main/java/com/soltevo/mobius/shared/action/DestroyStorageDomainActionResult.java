/*
 * Empty result, returned once the destroy request has been handled.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;

/**
 * Carries no data.
 */
public class DestroyStorageDomainActionResult implements Result {

	public DestroyStorageDomainActionResult() {
	}
}
