package com.soltevo.offtap.utils.volmaximums;

/**
 * The volume maximums of a controller could not be read, neither from the controller nor from
 * the bundled XML file.
 */
public class VolumeMaximumsException extends Exception {
	private static final long serialVersionUID = 1L;

	public VolumeMaximumsException(String message) {
		super(message);
	}

	public VolumeMaximumsException(String message, Throwable cause) {
		super(message, cause);
	}
}
