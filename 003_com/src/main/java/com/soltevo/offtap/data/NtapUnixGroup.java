package com.soltevo.offtap.data;

import java.util.ArrayList;
import java.util.List;

/**
 * A local UNIX group of a data vserver: name, group id and the names of its member users.
 */
public class NtapUnixGroup extends NtapObject {

	private static final long serialVersionUID = -5270412376059232650L;

	private int id;
	private List<String> users = new ArrayList<String>();

	public NtapUnixGroup(int id, String name) {
		setName(name);
		this.id = id;
	}

	public int getId() {
		return id;
	}

	/**
	 * Returns the live list of member user names, which starts empty rather than null.
	 */
	public List<String> getUsers() {
		return users;
	}

	@Override
	public String toString() {
		return "NtapUnixGroup[name=" + getName() + ", id=" + id + ", users=" + users + "]";
	}
}
