package com.soltevo.mobius.shared.data;

import com.google.gwt.user.client.rpc.IsSerializable;
import com.soltevo.mobius.shared.util.Utils;

import java.io.Serializable;

/**
 * Base of the transfer objects for engine resources, which have an id and a name.
 */
public class NamedResourceDto implements NamedResource, Serializable, IsSerializable {
	private static final long serialVersionUID = -2787346410622624467L;

	private String id;
	private String name;

	@Override
	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	@Override
	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return "id=" + id + " name=" + name;
	}

	@Override
	public boolean equals(Object obj) {
		if (!(obj instanceof NamedResourceDto)) {
			return false;
		}
		NamedResourceDto other = (NamedResourceDto) obj;
		return Utils.eq(other.id, id) && Utils.eq(other.name, name);
	}

	/**
	 * Compares two links to a parent by id and name alone; comparing the parents whole would come
	 * back through their own lists of children without end.
	 */
	static boolean sameLink(NamedResourceDto one, NamedResourceDto two) {
		return one == null || two == null ? one == two : Utils.eq(one.id, two.id) && Utils.eq(one.name, two.name);
	}

	@Override
	public int hashCode() {
		return id == null ? 0 : id.hashCode();
	}
}
