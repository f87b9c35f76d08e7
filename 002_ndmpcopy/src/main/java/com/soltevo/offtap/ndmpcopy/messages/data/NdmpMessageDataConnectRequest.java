/*
 * Builds the request that tells the data service which connection to use. The type code goes
 * first, and only for type 1, a TCP connection, do the address and port follow. Reading is a
 * no-op. The log prints type, address and port whatever the type.
 */
package com.soltevo.offtap.ndmpcopy.messages.data;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

public class NdmpMessageDataConnectRequest extends NdmpMessageData {
	
	protected int dataConnectionType;
	private int tcpIpAddr;
	private short tcpPort;
	
	
	public NdmpMessageDataConnectRequest() {
		// -1 leaves the type unset; through the default branch such a request writes only that
		// code.
		this.dataConnectionType = -1;
		this.tcpIpAddr = 0;
		this.tcpPort   = 0;
   	}
	
	public NdmpMessageDataConnectRequest(int datatype, int tcpipaddr,
			short tcpport) {
		this.dataConnectionType = datatype;
		this.tcpIpAddr = tcpipaddr;
		this.tcpPort = tcpport;
	}
	
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#write(com.soltevo.offtap.ndmpcopy.streams.NdmpOutput)
	 */
	public void write(NdmpOutput ndmpOutput) throws IOException {
		ndmpOutput.putLong(this.dataConnectionType);
		// Any type other than 1 writes the code alone, so an address and port are left out even if
		// they were set.
		switch (dataConnectionType) {
		case 1:
			/* TCP connection: address and port follow */
			ndmpOutput.putLong(tcpIpAddr);
			ndmpOutput.putShort(tcpPort);
			break;

		default:
			break;
		}
	}
	
	public void read(NdmpInput input) throws IOException {
		return;
	}
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#writeLog(com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog)
	 */
	public void writeLog(NdmpDebugLog ndmpDebugLog) {
		ndmpDebugLog.println(50,
				 			 "Data Connection Type Req: " + this.dataConnectionType);
		ndmpDebugLog.println(50,
							 "Data Connection Req Tcp-ip Addr: " + this.tcpIpAddr +
							 "\t Tcp-Port: " + this.tcpPort + "\r\n");
	}
}
