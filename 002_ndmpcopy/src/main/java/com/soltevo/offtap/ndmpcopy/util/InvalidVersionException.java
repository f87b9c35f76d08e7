/*
 * Checked exception that carries only a message, passed straight to Exception.
 */
package com.soltevo.offtap.ndmpcopy.util;

public class InvalidVersionException extends Exception
{
	public InvalidVersionException(String e)
	{
		super(e);
	}
}
