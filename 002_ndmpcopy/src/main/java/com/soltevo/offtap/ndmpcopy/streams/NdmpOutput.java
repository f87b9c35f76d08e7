package com.soltevo.offtap.ndmpcopy.streams;

import com.soltevo.offtap.ndmpcopy.xdr.rpc.XDRRMOutputStream;

import java.io.IOException;
import java.io.OutputStream;

/**
 * NdmpOutput is a class that provides methods to write XDR formatted data types
 * to an output stream.
 */
public class NdmpOutput
{
	/**
	 * output is an instance of the XDRRMOutputStream class which implements
	 * the XDR standard for the NDMP protocol, and is used to write all data
	 * to the stream.
	 */
	private XDRRMOutputStream output;

	private final int NDMP_HEADERSIZE = 24;

	/**
	 * Starts at 0 and only increases, so numbers handed out are 1, 2, 3 and so on. After
	 * Integer.MAX_VALUE the next value wraps to a negative int.
	 */
	private int sequence;

	/**
	 * The constructor creates a new XDRRMOutputStream over the specified data
	 * stream, and sets the output instance variable. Sets the sequence
	 * variable to zero.
	 * 
	 * @param out
	 *            - An OutputStream to be used as the underlying data stream.
	 */
	public NdmpOutput(OutputStream out)
	{
		// A new instance restarts sequence numbering from zero.
		output = new XDRRMOutputStream(out);
		sequence = 0;
	}

	/**
	 * The close() method closes the XDRRMOutputStream that contains the 
	 * underlying data stream.
	 * @throws IOException
	 */
	public void close() throws IOException
	{
		output.close();
	}

	/**
	 * The getSequenceNumber() method increments the sequence counter and
	 * returns the new value.
	 * 
	 * @return int - the next sequence number.
	 */
	public int getSequenceNumber()
	{
		// The increment and return are not atomic. If one instance is shared between threads,
		// callers must lock around this call. Each call uses up a number.
		sequence++;
		return sequence;

	}

	/**
	 * The markStartRec() method creates space at the beginning of the underlying data stream
	 * for the Record Marking Standard header information.
	 * 
	 * @throws IOException
	 */
	public void markStartRec() throws IOException
	{
		// Must come before the first field of a record, and markEndRec must follow after its last
		// field. The gap reserved here is only filled in by markEndRec.
		output.markStartRec();
	}

	/**
	 * The markEndRec() method writes the last fragment byte to the beginning of
	 * the hole left by markStartRec.
	 * 
	 * @throws IOException
	 */
	public void markEndRec() throws IOException
	{
		output.markEndRec();
	}

	/**
	 * The putByte() method writes a byte to the XDRRMOutputStream.
	 * 
	 * @param b
	 *            - The byte to be written to the XDRRMOutputStream.
	 * @throws IOException
	 */
	public void putByte(byte b) throws IOException
	{
		output.putByte(b);
	}

	/**
	 * The putShort() method writes a short to the XDRRMOutputStream in XDR
	 * format.
	 * 
	 * @param i
	 *            - The short to be written to the XDRRMOutputStream.
	 * @throws IOException
	 */
	public void putShort(short i) throws IOException
	{
		output.putShort(i);
	}

	/**
	 * The putLong() method writes an int to the XDRRMOuputStream in XDR format.
	 * 
	 * @param i
	 *            - The int to be written to the XDRRMOutputStream.
	 * @throws IOException
	 */
	public void putLong(int i) throws IOException
	{
		output.putLong(i);
	}

	/**
	 * The putHyper() method writes a long to the XDRRMOutputStream in XDR
	 * format.
	 * 
	 * @param i
	 *            - The long to be written to the XDRRMOutputStream.
	 * @throws IOException
	 */
	public void putHyper(long i) throws IOException
	{
		output.putHyper(i);
	}

	/**
	 * The putString() method writes a String to the XDRRMOutputStream in XDR
	 * format.
	 * 
	 * @param s
	 *            - the String to be written to the XDRRMOutputStream.
	 * @throws IOException
	 */
	public void putString(String s) throws IOException
	{
		output.putString(s);
	}

	/**
	 * The putBytes() method writes a byte array to the XDRRMOutputStream.
	 * 
	 * @param b
	 *            - The byte array to be written to the XDRRMOutputStream.
	 * @throws IOException
	 */
	public void putBytes(byte[] b) throws IOException
	{
		output.putBytes(b);
	}

	public void putBytes(byte[] b, int len) throws IOException
	{
		output.putBytes(b, len);
	}

	/**
	 * Writes exactly len bytes and no length prefix, so the reader must know len in advance.
	 */
	public void putFixedLenBytes(byte[] b, int len) throws IOException
	{
		output.putFixedLenBytes(b, len);
	}

}
