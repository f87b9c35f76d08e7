/*
 * Decodes the reply that carries a host's identity. After the common reply fields read by the
 * parent, four strings come off the input in a fixed order: hostname, OS type, OS version and host
 * ID. Writing sends only the parent's fields. The log line prints all four strings before the
 * parent's own output.
 */
package com.soltevo.offtap.ndmpcopy.messages.config;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageDataReply;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

public class NdmpMessageConfigGetHostInfoRReply extends NdmpMessageDataReply {

	public String hostname;
	public String ostype;
	public String osvers;
	public String hostid;
	
	
	/*
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#read()
	 */
	public void read(NdmpInput ndmpInput) throws IOException {
		// The parent's fields come before the strings in the stream, so this call must run first
		// or every string would be read from the wrong place.
		super.read(ndmpInput);
		this.hostname = ndmpInput.getString();
		this.ostype = ndmpInput.getString();
		this.osvers = ndmpInput.getString();
		this.hostid = ndmpInput.getString();
		
	}

	/*
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#write()
	 */
	public void write(NdmpOutput ndmpOutput) throws IOException {
		super.write(ndmpOutput);
	}
	
	/*
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#writeLog()
	 */
	public void writeLog(NdmpDebugLog ndmpDebugLog) {
		String debugstring = "HostName : " + hostname + "\r\n" +
				"\t OS-Type : " + ostype + "\t" + "OS-Version : " + osvers +  "\r\n" + 
				"\t HostID : " + hostid;
		ndmpDebugLog.println(50, debugstring);
		super.writeLog(ndmpDebugLog);
	}
}
