package com.soltevo.offtap.ndmpcopy.messages.config;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

/**
 * Request body holding a single authtype value.
 */
public class NdmpMessageConfigGetAuthAttrRequest extends NdmpMessageData {
	public NdmpMessageConfigGetAuthAttrRequest(int auth){
		authtype = auth;
	}
	private int  authtype;
	
	/**
	 * The no-arg constructor is needed because reflective creation passes null argument types.
	 */
	public NdmpMessageConfigGetAuthAttrRequest(){
		
	}
	/**
	 * read message from input stream
	 * @param in
	 * @throws IOException
	 */
	public void read(NdmpInput in) throws IOException{
		authtype = in.getLong();
	}
	
	/**
	 * write msg into output stream
	 * @param out
	 * @throws IOException
	 */
	public void write(NdmpOutput out) throws IOException{
		// Writes exactly one value, matching what read consumes.
		out.putLong(authtype);
	}
	/**
     * write msg into log file
     * @param debugLog
     */
    public void writeLog(NdmpDebugLog debugLog){
    	debugLog.println(50, "Authtype "+ authtype);
    }
}
