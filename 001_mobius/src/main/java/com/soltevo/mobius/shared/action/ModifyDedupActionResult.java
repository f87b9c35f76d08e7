package com.soltevo.mobius.shared.action;

import com.gwtplatform.dispatch.shared.Result;

/**
 * Data members for sending the response of modifying deduplication
 * configuration for all volumes under a storage domain
 */
public class ModifyDedupActionResult implements Result {
 /* No information required to return. */
}
