/*
 * Sends a listen request whose whole body is one connection type code. The code is written as a
 * long, read back the same way and logged as it is.
 */
package com.soltevo.offtap.ndmpcopy.messages.data;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

public class NdmpMessageDataListenRequest extends NdmpMessageData {
	
	private int dataConnectionType;
			
	/**
	 * The no-argument constructor leaves the type at 0 until read fills it.
	 */
	public NdmpMessageDataListenRequest() {}
	
	public NdmpMessageDataListenRequest(int contype) {
		this.dataConnectionType = contype; 
	}
	
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#write(com.soltevo.offtap.ndmpcopy.streams.NdmpOutput)
	 */
	public void write(NdmpOutput ndmpOutput) throws IOException {
		// Write and read use the same single field, so a round trip returns the code unchanged.
		ndmpOutput.putLong(dataConnectionType);
	}
	
	public void read(NdmpInput ndmpInput) throws IOException {
		dataConnectionType = ndmpInput.getLong();
	}
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#writeLog(com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog)
	 */
	public void writeLog(NdmpDebugLog ndmpDebugLog) {
		ndmpDebugLog.println(
				50,
				"Data Listen with Connection type: " + dataConnectionType );
	}
}
