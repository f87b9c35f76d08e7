package com.soltevo.offtap.ndmpcopy.streams;

import com.soltevo.offtap.ndmpcopy.xdr.rpc.XDRRMInputStream;

import java.io.IOException;
import java.io.InputStream;

/**
 * NdmpInput is a class that provides the methods to read in all XDR datatypes
 * from a data stream.
 */
public class NdmpInput
{
	/**
	 * input is an instance of the XDRRMInputStream class which implements
	 * the XDR standard for the NDMP protocol, and is used to read all data
	 * from the stream.
	 */
	private XDRRMInputStream input;

	/**
	 * The constructor creates a new XDRRMInputStream over the specified data
	 * stream, and sets the input instance variable.
	 * 
	 * @param in
	 *            - An InputStream to be used as the underlying data stream.
	 */
	public NdmpInput(InputStream in)
	{
		// All reads go through this wrapper, and XDR data carries no type tags, so callers must
		// read fields in exactly the order they were written.
		input = new XDRRMInputStream(in);
	}

	/**
	 * Any data still buffered in the old reader is dropped. The old reader is not closed here;
	 * close it first if the previous stream should be released.
	 */
	public void setNewInputStream(InputStream stream)
	{
		input = new XDRRMInputStream(stream);
	}

	/**
	 * The close() method closes the XDRRMInputStream that contains the data
	 * stream.
	 * 
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		input.close();
	}

	/**
	 * The resetStream() method resets the underlying data stream to the
	 * beginning.
	 * 
	 * @throws IOException
	 */
	public void resetStream() throws IOException
	{
		input.resetStream();
	}

	/**
	 * The getByte() method reads a byte from the XDRRMInputStream.
	 * 
	 * @return byte - the byte read from the XDRRMInputStream.
	 * @throws IOException
	 */
	public byte getByte() throws IOException
	{
		return input.getByte();
	}

	/**
	 * The getShort() method reads a XDR encoded short from the
	 * underlying XDRRMInputStream.
	 * 
	 * @return short - the short read from the XDRRMInputStream.
	 * @throws IOException
	 */
	public short getShort() throws IOException
	{
		return input.getShort();
	}

	/**
	 * The getLong() method reads a XDR encoded 32-bit int from the
	 * underlying XDRRMInputStream.
	 * 
	 * @return int - the int read from the XDRRMInputStream.
	 * @throws IOException
	 */
	public int getLong() throws IOException
	{
		// Returns a 32-bit value despite the name; use getHyper for 64-bit fields.
		return input.getLong();
	}

	/**
	 * The getHyper() method reads a XDR hyper (64-bit) from the
	 * underlying XDRRMInputStream.
	 * 
	 * @return long - the long read from the XDRRMInputStream.
	 * @throws IOException
	 */
	public long getHyper() throws IOException
	{
		return input.getHyper();
	}

	/**
	 * The getString() method reads in a XDR string from the
	 * underlying XDRRMInputStream.
	 * 
	 * @return String - the String read from the XDRRMInputStream.
	 * @throws IOException
	 */
	public String getString() throws IOException
	{
		return input.getString();
	}

	/**
	 * The getBytes() method reads in a byte array from the underlying
	 * XDRRMInputStream.
	 * 
	 * @return byte[] - the byte array read from the XDRRMInputStream
	 * @throws IOException
	 */
	public byte[] getBytes() throws IOException
	{
		return input.getBytes();
	}

	/**
	 * Takes the byte count from the caller instead of from the stream, so byte_len must match the
	 * message layout or later reads fall out of step.
	 */
	public byte[] getBytes(int byte_len) throws IOException
	{
		return input.getBytes(byte_len);
	}
}
