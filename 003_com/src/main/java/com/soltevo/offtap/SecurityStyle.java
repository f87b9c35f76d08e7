/*
 * Defines three security style constants: unix, ntfs and mixed.
 */
package com.soltevo.offtap;

public enum SecurityStyle {
	unix,
	ntfs,
	mixed;
}
