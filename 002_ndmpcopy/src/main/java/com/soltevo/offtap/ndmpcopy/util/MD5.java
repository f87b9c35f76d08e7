package com.soltevo.offtap.ndmpcopy.util;

import java.security.NoSuchAlgorithmException;

public class MD5 extends MessageDigest
{
	private java.security.MessageDigest md;

	public void reset()
	{
		try
		{
			md = java.security.MessageDigest.getInstance("MD5");
		}
		catch (NoSuchAlgorithmException e)
		{
			throw new IllegalStateException(e);
		}
	}

	public void append(byte source[], int offset, int count)
	{
		md.update(source, offset, count);
	}

	/** Returns the 16-byte MD5 of what was appended followed by the given input. */
	public byte[] digest(byte input[], int offset, int length)
	{
		md.update(input, offset, length);
		return md.digest();
	}
}
