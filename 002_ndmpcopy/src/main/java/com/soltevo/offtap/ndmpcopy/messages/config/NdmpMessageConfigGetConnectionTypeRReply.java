/*
 * Decodes the list of supported address type numbers that follows the error code, and logs it as a
 * comma-separated list.
 */
package com.soltevo.offtap.ndmpcopy.messages.config;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageDataReply;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class NdmpMessageConfigGetConnectionTypeRReply extends
		NdmpMessageDataReply {
	public int[]	addrtypes = null;
	/**
	 * read message from the input stream
	 * @param in
	 * @throws IOException
	 */
	public void read(NdmpInput in) throws IOException
	{
		super.read(in);
		// A count of zero or less skips the loop and leaves an empty array, not null.
		int count = in.getLong();
		List<Integer> types = new ArrayList<Integer>();
		for(int i=0; i<count; i++){
			types.add(Integer.valueOf(in.getLong()));
		}
		// Unboxes the collected values into a plain int array, in stream order.
		addrtypes = new int[types.size()];
		for(int i=0; i<addrtypes.length; i++){
			addrtypes[i] = types.get(i).intValue();
		}
	}
	/**
	 * write msg into stream
	 * @param out
	 * @throws IOException
	 */
	public void write(NdmpOutput out) throws IOException
	{
	}
	
	
	/**
	 * write msg into log file
	 */
	public void writeLog(NdmpDebugLog debugLog){
		
		// Logs the count line first, then the values on a separate line, then the inherited error
		// code.
		debugLog.println(50, "A total of " + addrtypes.length + " types of addresses supported.");
		String addrString = "";
		for(int i=0; i < addrtypes.length; i++){
			// Every value, including the last, is followed by ", ".
			addrString += addrtypes[i]+", ";
		}
		
		debugLog.println(50, addrString);
		
		super.writeLog(debugLog);
	}

}
