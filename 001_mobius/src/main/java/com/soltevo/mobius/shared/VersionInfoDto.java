package com.soltevo.mobius.shared;

import java.io.Serializable;

/**
 * This class represents the data transfer object that contains
 * the various version information about the application.
 *
 */
public class VersionInfoDto implements Serializable {
	private static final long serialVersionUID = 7082531878222608809L;
	/**
	 * There are no setters, so every field is fixed at construction. With the no-argument
	 * constructor, every field stays null.
	 */
	private String vscVersion;
	private String vscBuildDate;
	private String vscBuildNumber;
	private String rhevInstance;
	private String rhevVersion;
	private String javaVersion;

	/**
	 * Default constructor
	 */
	public VersionInfoDto() {}

	/**
	 * Full constructor.
	 * @param vscVersion
	 * @param vscBuildDate
	 * @param vscBuildNumber
	 * @param rhevInstance
	 * @param rhevVersion
	 * @param javaVersion
	 */
	public VersionInfoDto(String vscVersion, String vscBuildDate, String vscBuildNumber, 
						String rhevInstance, String rhevVersion, String javaVersion) {
		// Every argument is optional and stored as given, including null.
		this.vscVersion = vscVersion;
		this.vscBuildDate = vscBuildDate;
		this.vscBuildNumber = vscBuildNumber;
		this.rhevInstance = rhevInstance;
		this.rhevVersion = rhevVersion;
		this.javaVersion = javaVersion;
	}

	/**
	 * @return the vscVersion
	 */
	public String getVscVersion() {
		return vscVersion;
	}

	/**
	 * @return the vscBuildDate
	 */
	public String getVscBuildDate() {
		return vscBuildDate;
	}

	/**
	 * @return the vscBuildNumber
	 */
	public String getVscBuildNumber() {
		return vscBuildNumber;
	}

	/**
	 * @return the rhevInstance
	 */
	public String getRhevInstance() {
		return rhevInstance;
	}

	/**
	 * @return the rhevVersion
	 */
	public String getRhevVersion() {
		return rhevVersion;
	}

	/**
	 * @return the javaVersion
	 */
	public String getJavaVersion() {
		return javaVersion;
	}
}
