/*
 * Close request with no body: read, write and writeLog are all empty, so nothing is added to or
 * taken from the streams and nothing is logged.
 */
package com.soltevo.offtap.ndmpcopy.messages.connect;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

public class NdmpMessageConnectCloseRequest extends NdmpMessageData {

	public void read(NdmpInput input) {
		
	}
	public void write(NdmpOutput output) {
		
	}
	public void writeLog(NdmpDebugLog debugLog) {
		
	}
}
