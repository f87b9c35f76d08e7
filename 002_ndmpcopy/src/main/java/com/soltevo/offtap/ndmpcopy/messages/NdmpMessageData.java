package com.soltevo.offtap.ndmpcopy.messages;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

/**
 *An abstract class extended by other NdmpMessageData class 
 */
public abstract class NdmpMessageData {
	/**
	 * Each subclass must read and write its fields in the same order.
	 */
	public abstract void read(NdmpInput in) throws IOException;
	public abstract void write(NdmpOutput out) throws IOException;
	public abstract void writeLog(NdmpDebugLog debugLog);
	
	/**
	 * check if it a error
	 * @return
	 */
	public boolean isError(){
    	// The base defaults answer true for any code. NdmpMessageDataReply overrides both with
    	// checks on errorcode.
    	return true;
    }
	
	/**check if it error with certain state
	 * 
	 * @param errorcode
	 * @return
	 */
    public boolean isError(int errorcode){
    	return true;
    }
}
