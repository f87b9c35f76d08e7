package com.soltevo.mobius.shared;

/**
 * Temporary states of a controller found while connecting to it.
 */
public enum ControllerFlags {
	UNKNOWN,
	FAILED_AUTHENTICATION,
	NO_USABLE_VCONTROLLERS
}
