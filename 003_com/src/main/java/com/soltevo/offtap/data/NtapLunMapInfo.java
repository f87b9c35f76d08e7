/*
 * NtapLunMapInfo is a serializable record linking an igroup name, a LUN id and a path. Its values
 * are given once through the constructor and then only read.
 */
package com.soltevo.offtap.data;

import java.io.Serializable;

public class NtapLunMapInfo implements Serializable
{
	private static final long serialVersionUID = 775608323553570106L;
	private String		    iGroup;
	private int	    		lunID;
	private String	    	path;

	public NtapLunMapInfo(String iGroup,
						   int lunID,
						   String path)
	{
		this.iGroup			= iGroup;
		this.lunID		    = lunID;
		this.path			= path;
	}

	/**
	 * Leaves both strings null and the LUN id 0, and no setters exist to fill them in later.
	 */
	public NtapLunMapInfo()
	{
	}

	public String getIGroup()
	{
		return iGroup;
	}

	public int getLunID()
	{
		return lunID;
	}

	public String getPath()
	{
		return path;
	}

	@Override
	public String toString()
	{
		// Puts each field on its own line after the header; null values print as "null".
		StringBuilder builder = new StringBuilder("LunMapInfo:::: ");
		builder.append("\n getPath      : " + getPath());
		builder.append("\n getLunID     : " + getLunID());
		builder.append("\n getIgroup    : " + getIGroup());
		return builder.toString();
	}
}
