package com.soltevo.offtap.ndmpcopy.messages.data.v4;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageDataReply;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Properties;

/**
	* NDMPv4 data listen reply message data.
	*/

public class NdmpMessageDataListenRReplyV4 extends NdmpMessageDataReply
	{
	
		public int 					dataConnectionType;
		/**
		 * This is left null by the no-arg constructor and by a read of type 0. writeLog then
		 * reports zero entries.
		 */
		public NdmpTcpAddress [] 		connect_addr;
		
		
	    /**
	     * Create a new NDMP V4 data listen message
	     */
		public NdmpMessageDataListenRReplyV4 ()
		{
	        super();
			this.connect_addr = null;
		}

	    /**
	     * Create a new NDMP V4 data listen message
	     * @param addrtype int
	     * @param connect_addr NdmpTcpAddress[]
	     */
		public NdmpMessageDataListenRReplyV4(final int addrtype, final NdmpTcpAddress[] connect_addr)
		{
	        super();
			dataConnectionType = addrtype;
			this.connect_addr = connect_addr;
		}
		
		/**
	     * Create a new NDMP V4 data listen message
	     * 
	     * @param addrtype int
	     * @param ip int
	     * @param port short
	     */
		public NdmpMessageDataListenRReplyV4(final int addrtype, final int ip, final short port)
		{
	        super();
			dataConnectionType = addrtype;
			connect_addr = new NdmpTcpAddress[1];
			connect_addr[0] = new NdmpTcpAddress(ip,port);
		}

	    /**
	     * Output the data portion of the message to the stream.
	     * 
	     * @param out The stream to send the data to.
	     */
		public void write(NdmpOutput out) throws IOException
		{
			// Do Nothing
		}

	    /**
	     * Set the contents of the message data from the supplied stream buffer.
	     * 
	     * @param in The stream to get data from.
	     */
		public void read(NdmpInput in) throws IOException
		{
			// The parent's fields are consumed first, so they come before the address body on the
			// stream.
			super.read(in);
			dataConnectionType  = in.getLong();
			switch(dataConnectionType)
			{
				// No address
				case 0 : break;
				// TCP address type
				case 1 :
					// A type 1 body is a count, then for each address an ip, a port, an env count
					// and key/value strings.
					int tcpEntries = in.getLong();
					// A negative count is rejected. A count of zero gives an empty array.
					if (tcpEntries < 0)
					{
						throw new IOException("Invalid number of addresses.");
					}
					ArrayList entries = new ArrayList();
					for (int i = 0; i < tcpEntries; i++)
					{
						NdmpTcpAddress entry = new NdmpTcpAddress();
						entry.ip_addr = in.getLong();
						entry.port = in.getShort();
						int envEntries = in.getLong();
						// With zero entries addr_env stays null. A negative count yields an empty
						// Properties.
						if(0 != envEntries)
						{
							entry.addr_env = new Properties();
							Properties envVar = entry.addr_env; 
							// The key is read before the value because Java evaluates arguments
							// left to right. A repeated key keeps the last value.
							for(int j=0;j < envEntries; j++)
								envVar.put(in.getString(), in.getString());								
						}
						entries.add(entry);
					}
					connect_addr = (NdmpTcpAddress[]) entries.toArray(new NdmpTcpAddress[entries.size()]);
					break;
				default:
					throw new  IOException("Invalid addr type used.");
			}
				
		}

	    /**
	     * Write a message about this data type to the designated debug log.
	     * 
	     * @param log The debug log to write to.
	     */
		public void writeLog(NdmpDebugLog log)
		{
	        String debugString = new String( "Data Connection Type : " + dataConnectionType + "\n\r\t\t" +
	        									"There are " + (connect_addr == null ? 0 : connect_addr.length) + " enteries for connect_addr ");
	        
	        for (int i = 0; connect_addr != null && i < connect_addr.length; i++)
	        {
	        	int addr = connect_addr[i].ip_addr;
	            char [] ar = new char[4];

	            ar[0] = (char)(addr & 0xff);
	            ar[1] = (char)((addr & 0xff00) >> 8);
	            ar[2] = (char)((addr & 0xff0000) >> 16);
	            // Same byte order as the request log: the lowest byte prints first, and >>> keeps
	            // the top octet in 0..255.
	            ar[3] = (char)((addr & 0xff000000) >>> 24);
	        	
	        	debugString =  debugString + "\n\r\t\t " + "Ip Addr = " + connect_addr[i].ip_addr + " :  " +  (int) ar[0] + "." + (int) ar[1] + "." + (int) ar[2]  + "." + (int) ar[3] + " \t " +
	        									 "Ip Port #" + connect_addr[i].port + "\n\r" +
	        									"\t\t Env Vars: " + (connect_addr[i].addr_env == null ? "" : connect_addr[i].addr_env.toString());
	        }
	        log.println(50, debugString);
	        // The parent's fields are logged after the address list.
	        super.writeLog(log);
		}		
	}
