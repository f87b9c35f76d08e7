/*
 * Decodes the reply to a listen request. After the parent's reply fields, a connection type code
 * says what follows, and only for type 1 are an address and a port kept. For types 2 and 3 the
 * following value is read and dropped, so later reads start in the right place; other codes read
 * nothing more. Writing sends nothing.
 */
package com.soltevo.offtap.ndmpcopy.messages.data;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageDataReply;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

public class NdmpMessageDataListenRReply extends NdmpMessageDataReply {

	public int dataConnectionType;
	public int tcpIpAddr;
	public short tcpPort;
	
	public NdmpMessageDataListenRReply(){
		
	}
	
	/**
	 * This constructor leaves tcpPort at 0.
	 */
	public NdmpMessageDataListenRReply(int contype, int tcpipaddr) {
		this.dataConnectionType = contype;
		this.tcpIpAddr = tcpipaddr;
	}
	
	/*
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#read()
	 */
	public void read(NdmpInput ndmpInput) throws IOException {
		super.read(ndmpInput);
		this.dataConnectionType = ndmpInput.getLong();
		
		switch (this.dataConnectionType) {
		
			case 1:
				this.tcpIpAddr = ndmpInput.getLong();
				// The port is read after the address, the same order in which the data connect
				// request writes them.
				this.tcpPort = ndmpInput.getShort();
				break;
			case 2:
				/* Read and discard the value */
				ndmpInput.getLong();
				break;
			case 3:
				/* Read and discard the bytes */
				ndmpInput.getBytes();
				break;
			default:
				break;
		}
	}
	
	/*
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#write()
	 */
	public void write(NdmpOutput ndmpOutput) throws IOException {
		return;
	}
	/*
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#writeLog()
	 */
	public void writeLog(NdmpDebugLog ndmpDebugLog) {
		ndmpDebugLog.println(50,
							 "Data Listen Reply Connection Type: " + this.dataConnectionType);
		switch (this.dataConnectionType) {

		case 1:
			ndmpDebugLog.println(50,
					 "Data Listen, Tcp-ip Addr " + this.tcpIpAddr +
					 "\t Tcp-ipPort " + this.tcpPort	);
			break;
		default:
			break;
		}
		super.writeLog(ndmpDebugLog);
	}
}
