/*
 * NtapSnapshot adds a date and a volume name to NtapObject, with synchronized accessors, and bases
 * equality on its toString text.
 */
package com.soltevo.offtap.data;

public class NtapSnapshot extends NtapObject
{
	private long date;
	private String volumeName;

	public synchronized long getDate()
	{
		return date;
	}

	public synchronized void setDate(long date)
	{
		this.date = date;
	}

	public synchronized String getVolumeName()
	{
		return volumeName;
	}

	public synchronized void setVolumeName(String volumeName)
	{
		this.volumeName = volumeName;
	}

	@Override
	public boolean equals(Object obj)
	{
		// Concatenating with "" turns a null argument into "null", so equals(null) returns false
		// instead of throwing.
		return (""+this).equals(""+obj);
	}

	@Override
	public int hashCode()
	{
		// Hashes only the name, with a null name hashed as the text "null".
		return (""+getName()).hashCode();
	}

	@Override
	public String toString()
	{
		StringBuilder builder = new StringBuilder();
		builder.append("NtapSnapshot[");

		if (getName() != null)
		{
			builder.append("name=");
			builder.append(getName());
			builder.append(", ");
		}

		if (getVolumeName() != null)
		{
			builder.append("volumeName=");
			builder.append(getVolumeName());
			builder.append(", ");
		}

		// A date of 0 is treated as unset and omitted, so "s1" on "v1" prints
		// "NtapSnapshot[name=s1, volumeName=v1, ]".
		if (getDate() != 0)
		{
			builder.append("date=");
			builder.append(getDate());

		}
		builder.append("]");

		return builder.toString();
	}
}
