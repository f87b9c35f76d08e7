package com.soltevo.mobius.shared.validation;

/**
 * Validation group of the constraints checked on the client only.
 */
public interface ClientGroup {
}
