/*
 * Carries the protocol version the client asks for as a single short, written with putShort, read
 * with getShort and printed to the debug log.
 */
package com.soltevo.offtap.ndmpcopy.messages.connect;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

public class NdmpMessageConnectOpenRequest extends NdmpMessageData {

	protected short requestversion;
	
	public NdmpMessageConnectOpenRequest() {
		// -1 marks a version not yet set; writing before read or the other constructor sends -1 as
		// it is.
		this.requestversion = -1;
	}
	
	public NdmpMessageConnectOpenRequest(short versin){
		this.requestversion = versin;
	}
	
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#write(com.soltevo.offtap.ndmpcopy.streams.NdmpOutput)
	 */
	public void write(NdmpOutput ndmpOutput) throws IOException {
		// The body is only the version, with no other fields.
		ndmpOutput.putShort(requestversion);
	}
	
	public void read(NdmpInput ndmpInput) throws IOException{
		requestversion = ndmpInput.getShort();
	}
	
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#writeLog(com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog)
	 */
	public void writeLog(NdmpDebugLog ndmpDebugLog) {
		ndmpDebugLog.println(
				50, 
				"Request Version: " + this.requestversion );
	}
}
