package com.soltevo.mobius.shared.validation;

/**
 * Validation group of the constraints checked on the server only.
 */
public interface ServerGroup {
}
