package com.soltevo.offtap.data;

/**
 * A local UNIX user of a data vserver: name, user id and primary group id.
 */
public class NtapUnixUser extends NtapObject {

	private static final long serialVersionUID = 3117830575246826118L;

	private int userId;
	private int groupId;

	public NtapUnixUser(String name, int userId, int groupId) {
		setName(name);
		this.userId = userId;
		this.groupId = groupId;
	}

	public int getUserId() {
		return userId;
	}

	public int getGroupId() {
		return groupId;
	}

	@Override
	public String toString() {
		return "NtapUnixUser[name=" + getName() + ", userId=" + userId + ", groupId=" + groupId + "]";
	}
}
