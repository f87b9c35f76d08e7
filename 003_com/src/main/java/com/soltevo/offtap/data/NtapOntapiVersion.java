package com.soltevo.offtap.data;

import java.io.Serializable;

/**
 * The version of the management API a controller speaks, as system-get-ontapi-version reports
 * it: a major and a minor number.
 */
public class NtapOntapiVersion implements Serializable {

	private static final long serialVersionUID = 2207853216421970655L;

	private int majorVersion;
	private int minorVersion;

	public NtapOntapiVersion() {
	}

	public NtapOntapiVersion(int majorVersion, int minorVersion) {
		this.majorVersion = majorVersion;
		this.minorVersion = minorVersion;
	}

	public int getMajorVersion() {
		return majorVersion;
	}

	public void setMajorVersion(int majorVersion) {
		this.majorVersion = majorVersion;
	}

	public int getMinorVersion() {
		return minorVersion;
	}

	public void setMinorVersion(int minorVersion) {
		this.minorVersion = minorVersion;
	}

	/**
	 * For example "1.21".
	 */
	@Override
	public String toString() {
		return majorVersion + "." + minorVersion;
	}
}
