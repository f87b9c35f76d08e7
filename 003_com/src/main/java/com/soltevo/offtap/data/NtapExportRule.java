/*
 * Holds one export rule whose fields are set only by the full constructor and read back through
 * getters, since the class has no setters. Equality and hashing use just the client match, policy
 * name and rule index, on top of whatever the parent type compares. Two rules that differ only in
 * protocols, security flavor lists, ownership mode or flags therefore count as equal and share a
 * hash. The text form still prints every field.
 */
package com.soltevo.offtap.data;

import java.util.List;

public class NtapExportRule extends NtapObject {

	/**
	 * Keeps the serialized form's version fixed so that serialized instances stay readable as long
	 * as field changes remain compatible.
	 */
	private static final long serialVersionUID = -8662302945806459316L;

	private int anonymousUserId;

	private String clientMatch;
	private String changeOwnershipMode;
	private String ntfsUnixSecurityOperations;
	private boolean isAllowDeviceCreationEnabled;
	private boolean isAllowSetUuidEnabled;
	private String policyName;
	private int ruleIndex;
	private List<String> accessProtocols;
	private List<String> readOnlySecurityFlavors;
	private List<String> readWriteSecurityFlavors;
	private List<String> superUserSecurityFlavors;

	/**
	 * Assigns each argument straight to its field without checks. The four lists keep the caller's
	 * references, so later changes the caller makes to those lists show through the getters.
	 */
	public NtapExportRule(int anonymousUserId, String clientMatch,
					String changeOwnershipMode, String ntfsUnixSecurityOperations,
					boolean isAllowDeviceCreationEnabled,
					boolean isAllowSetUuidEnabled, String policyName,
					int ruleIndex, List<String> accessProtocols,
					List<String> readOnlySecurityFlavors,
					List<String> readWriteSecurityFlavors,
					List<String> superUserSecurityFlavors)
	{

		this.anonymousUserId = anonymousUserId;
		this.clientMatch = clientMatch;
		this.changeOwnershipMode = changeOwnershipMode;
		this.ntfsUnixSecurityOperations = ntfsUnixSecurityOperations;
		this.isAllowDeviceCreationEnabled = isAllowDeviceCreationEnabled;
		this.isAllowSetUuidEnabled = isAllowSetUuidEnabled;
		this.policyName = policyName;
		this.ruleIndex = ruleIndex;
		this.accessProtocols = accessProtocols;
		this.readOnlySecurityFlavors = readOnlySecurityFlavors;
		this.readWriteSecurityFlavors = readWriteSecurityFlavors;
		this.superUserSecurityFlavors = superUserSecurityFlavors;
	}

	/**
	 * Leaves every field at its Java default: ints 0, strings and lists null, flags false. With no
	 * setters, such an instance keeps those values.
	 */
	public NtapExportRule(){}

	public int getAnonymousUserId() {
		return anonymousUserId;
	}

	public String getClientMatch() {
		return clientMatch;
	}

	public String getChangeOwnershipMode() {
		return changeOwnershipMode;
	}

	public String getNtfsUnixSecurityOperations() {
		return ntfsUnixSecurityOperations;
	}

	public boolean isAllowDeviceCreationEnabled() {
		return isAllowDeviceCreationEnabled;
	}

	public boolean isAllowSetUuidEnabled() {
		return isAllowSetUuidEnabled;
	}

	public String getPolicyName() {
		return policyName;
	}

	public int getRuleIndex() {
		return ruleIndex;
	}

	/**
	 * Returns the stored list itself, so a caller that modifies it changes this rule's state.
	 */
	public List<String> getAccessProtocols() {
		return accessProtocols;
	}

	public List<String> getReadOnlySecurityFlavors() {
		return readOnlySecurityFlavors;
	}

	public List<String> getReadWriteSecurityFlavors() {
		return readWriteSecurityFlavors;
	}

	public List<String> getSuperUserSecurityFlavors() {
		return superUserSecurityFlavors;
	}

	/**
	 * Mixes the parent hash with client match, policy name and rule index by repeated
	 * multiply-by-31 steps, with a null string counting as 0. Example: parent hash 1, both strings
	 * null and ruleIndex 2 gives 31, then 961, then 961*31+2 = 29793. These must stay the same
	 * fields that equals compares.
	 */
	@Override
	public int hashCode() {
		final int prime = 31;
		int result = super.hashCode();
		result = prime * result
						+ ((clientMatch == null) ? 0 : clientMatch.hashCode());
		result = prime * result
						+ ((policyName == null) ? 0 : policyName.hashCode());
		result = prime * result + ruleIndex;
		return result;
	}

	/**
	 * Checks parent equality first, then the exact runtime class, then rule index, client match
	 * and policy name, with two nulls counting as equal. Any field added here must also go into
	 * hashCode.
	 */
	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (!super.equals(obj))
			return false;
		if (getClass() != obj.getClass())
			return false;
		NtapExportRule other = (NtapExportRule) obj;
		if (ruleIndex != other.ruleIndex)
			return false;
		if (clientMatch == null) {
			if (other.clientMatch != null)
				return false;
		} else if (!clientMatch.equals(other.clientMatch))
			return false;
		if (policyName == null) {
			if (other.policyName != null)
				return false;
		} else if (!policyName.equals(other.policyName))
			return false;
		return true;
	}

	@Override
	public String toString() {
		// Lists all twelve fields, including lists via their own toString, and prints null fields
		// as "null".
		return "NtapExportRule [anonymousUserId=" + anonymousUserId
						+ ", clientMatch=" + clientMatch + ", changeOwnershipMode="
						+ changeOwnershipMode + ", ntfsUnixSecurityOperations="
						+ ntfsUnixSecurityOperations
						+ ", isAllowDeviceCreationEnabled="
						+ isAllowDeviceCreationEnabled
						+ ", isAllowSetUuidEnabled=" + isAllowSetUuidEnabled
						+ ", policyName=" + policyName + ", ruleIndex="
						+ ruleIndex + ", accessProtocols=" + accessProtocols
						+ ", readOnlySecurityFlavors=" + readOnlySecurityFlavors
						+ ", readWriteSecurityFlavors=" + readWriteSecurityFlavors
						+ ", superUserSecurityFlavors=" + superUserSecurityFlavors
						+ "]";
	}
}
