/*
 * Declares the four volume types as plain enum constants.
 */
package com.soltevo.offtap;

public enum VolumeType {
	rw,
	ls,
	dp,
	dc
}
