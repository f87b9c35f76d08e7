package com.soltevo.offtap.data;

import java.io.Serializable;
import java.util.Date;

/**
 * Base of the data objects: a name and the time the object was last read from the controller.
 * Equality and hashing use the class and the name only.
 */
public class NtapObject implements Serializable {

	private static final long serialVersionUID = 1L;

	private String name = null;
	private Date lastUpdate = null;

	public NtapObject() {
	}

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public Date getLastUpdate() {
		return lastUpdate;
	}

	public void setLastUpdate(Date lastUpdate) {
		this.lastUpdate = lastUpdate;
	}

	@Override
	public int hashCode() {
		final int prime = 31;
		int result = 1;
		result = prime * result + ((name == null) ? 0 : name.hashCode());
		return result;
	}

	@Override
	public boolean equals(Object obj) {
		if (this == obj)
			return true;
		if (obj == null)
			return false;
		if (getClass() != obj.getClass())
			return false;
		NtapObject other = (NtapObject) obj;
		if (name == null) {
			if (other.name != null)
				return false;
		} else if (!name.equals(other.name))
			return false;
		return true;
	}

	@Override
	public String toString() {
		return getClass().getName() + "[name=" + name + "]";
	}
}
