package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;

/**
 * Result of updating exports; carries no data.
 */
public class UpdateExportsActionResult implements Result {
}
