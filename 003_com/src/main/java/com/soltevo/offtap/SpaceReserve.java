package com.soltevo.offtap;

/**
 * Space reservation modes.
 */
public enum SpaceReserve {
	/**
	 * Lowercase constants, so valueOf() needs these exact spellings.
	 */
	none,
	file,
	volume;
}
