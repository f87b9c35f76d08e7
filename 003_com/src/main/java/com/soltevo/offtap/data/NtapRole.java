package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A user's standing against one role: the role's name, label and description, whether its
 * entries are API names (7-mode) or commands (cluster mode), and the entries the user lacks, read
 * access and full access apart. Empty lists mean the role is fully granted.
 */
public class NtapRole extends NtapObject {

	private static final long serialVersionUID = -8411297735107306653L;

	public enum AccessType {
		ZAPI, COMMAND
	}

	private String label;
	private String description;
	private AccessType accessType;
	private List<String> missingROAccess = new ArrayList<String>();
	private List<String> missingRWAccess = new ArrayList<String>();

	public String getLabel() {
		return label;
	}

	public void setLabel(String label) {
		this.label = label;
	}

	public String getDescription() {
		return description;
	}

	public void setDescription(String description) {
		this.description = description;
	}

	public AccessType getAccessType() {
		return accessType;
	}

	public void setAccessType(AccessType accessType) {
		this.accessType = accessType;
	}

	/**
	 * Returns the live list of entries the user cannot even read.
	 */
	public List<String> getMissingROAccess() {
		return missingROAccess;
	}

	/**
	 * Returns the live list of entries the user lacks full access to.
	 */
	public List<String> getMissingRWAccess() {
		return missingRWAccess;
	}

	@Override
	public String toString() {
		return "NtapRole[name=" + getName() + ", accessType=" + accessType + ", missingROAccess=" + missingROAccess
				+ ", missingRWAccess=" + missingRWAccess + "]";
	}
}
