/*
 * Base for chunked digests: every convenience overload forwards to the abstract offset-and-count
 * form, using offset 0.
 */
package com.soltevo.offtap.ndmpcopy.util;

public abstract class MessageDigest
{

	/**
	 * reset runs here before subclass field initialisers, so overrides must not rely on them.
	 */
	public MessageDigest()
	{
		reset();
	}

	public abstract void reset();

	public void append(byte source[])
	{
		append(source, 0, source.length);
	}

	public void append(byte source[], int count)
	{
		append(source, 0, count);
	}

	public abstract void append(byte source[], int offset, int count);

	public byte[] digest(byte output[])
	{
		return digest(output, 0, output.length);
	}

	public byte[] digest(byte output[], int length)
	{
		return digest(output, 0, length);
	}

	public abstract byte[] digest(byte output[], int offset, int length);
}
