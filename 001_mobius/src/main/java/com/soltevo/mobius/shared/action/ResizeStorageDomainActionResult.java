/*
 * An empty result type that holds no fields at all.
 */
package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;

/**
 * Carries no data.
 */
public class ResizeStorageDomainActionResult implements Result {

	public ResizeStorageDomainActionResult() {
	}
}
