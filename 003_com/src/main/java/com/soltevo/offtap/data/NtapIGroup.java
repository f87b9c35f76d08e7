/*
 * NtapIGroup is a serializable holder for an initiator group's settings: name, protocol, OS type,
 * LUN id, portset, initiator ids, ALUA flag and uuid. Equality and hashing both come from the
 * toString text, so only the fields that toString prints take part in them.
 */
package com.soltevo.offtap.data;

import java.io.Serializable;
import java.util.HashSet;
import java.util.Set;

public class NtapIGroup implements Serializable
{
	private static final long serialVersionUID = -4426202724629325347L;
	private String name = null;
	private String protocol = null;
	private String osType = null;
	private int lunId = 0;
	private String portsetName = null;
	/**
	 * Starts as an empty HashSet so callers can add initiators without a set call. The getter
	 * hands out this same set, and the setter replaces it, null included.
	 */
	private Set<String> initiatorIds = new HashSet<String>();
	private boolean aluaEnabled = false;
	private String uuid;

	public String getName()
	{
		return name;
	}

	public void setName(String name)
	{
		this.name = name;
	}

	public String getProtocol()
	{
		return protocol;
	}

	public void setProtocol(String protocol)
	{
		this.protocol = protocol;
	}

	public String getOsType()
	{
		return osType;
	}

	public void setOsType(String osType)
	{
		this.osType = osType;
	}

	public String getUuid() {
		return uuid;
	}

	public void setUuid(String id) {
		this.uuid = id;
	}

	public int getLunId()
	{
		return lunId;
	}

	public void setLunId(int lunId)
	{
		this.lunId = lunId;
	}

	public String getPortsetName()
	{
		return portsetName;
	}

	public void setPortsetName(String portsetName)
	{
		this.portsetName = portsetName;
	}

	public Set<String> getInitiatorIds()
	{
		return initiatorIds;
	}

	public void setInitiatorIds(Set<String> initiatorIds)
	{
		this.initiatorIds = initiatorIds;
	}

	public boolean isAluaEnabled()
	{
		return aluaEnabled;
	}

	public void setAluaEnabled(boolean aluaEnabled)
	{
		this.aluaEnabled = aluaEnabled;
	}

	/**
	 * Compares only name, protocol, OS type and ALUA flag through toString. Two groups that differ
	 * only in LUN id, portset, initiators or uuid are equal.
	 */
	@Override
	public boolean equals(Object o) {
		if (o instanceof NtapIGroup)
			return this.toString().equals(o.toString());
		return false;
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public String toString() {
		// Null strings are left out. For example, name "ig1", protocol "iscsi" and nothing else
		// set gives "NtapiGroup[ Name=ig1 Protocol=iscsi AluaEnabled=false ]".
		String returnMe = "NtapiGroup[ ";
		if (getName() != null)
			returnMe += "Name=" + getName() + " ";
		if (getProtocol() != null)
			returnMe += "Protocol=" + getProtocol() + " ";
		if (getOsType() != null)
			returnMe += "OsType=" + getOsType() + " ";
		returnMe += "AluaEnabled=" + isAluaEnabled() + " ";
		returnMe += "]";
		return returnMe;
	}
}
