package com.soltevo.offtap.ndmpcopy.messages.data.v4;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

/**
	* NDMPv4 data connect request message data.
	* Only TCP addresses can be written.
   */
public class NdmpMessageDataConnectRequestV4 extends NdmpMessageData
{

	/**
	 * Addresses sent in the body. The no-arg constructor leaves this null, so it must be set
	 * before write or writeLog.
	 */
	protected NdmpTcpAddress []	tcp_addr;
	protected byte 			[]	comm_data;
	/**
	 * Only type 1 (TCP) can be written. Any other value makes write throw.
	 */
	private int dataConnectionType;

	/**
	 * Create a new NDMP V4 data connect message
	 */
	public NdmpMessageDataConnectRequestV4 ()
		{
        super();
	}

	/**
	 * Create a new NDMP V4 data connect message with the given the connection type, IP
	 * address, and the port as parameters
	 * 
	 * @param addrtype int
	 * @param ip int
	 * @param port short
	 */
	public NdmpMessageDataConnectRequestV4(final int addrtype, final int ip, final short port)
	{
		// Wraps a single address that has no environment.
		super();
		dataConnectionType = addrtype;
		tcp_addr = new NdmpTcpAddress[1];
		tcp_addr[0] = new NdmpTcpAddress(ip, port);
	}

	/**
	 * Creates a new NDMP V4 data connect message with the given the connection type, 
	 * and the TCP addresses as parameters 
	 * 
	 * @param addrtype int
	 * @param tcp_addr NdmpTcpAddress[]
	 */
	public NdmpMessageDataConnectRequestV4(final int addrtype, final NdmpTcpAddress[] tcp_addr)
	{
		super();
		dataConnectionType = addrtype;
		this.tcp_addr = tcp_addr;
		this.comm_data = null;
	}

	/**
	 * Output the data message to the stream.
	 * 
	 *  @param out Where to write the output.
	 */
	public void write(NdmpOutput out) throws IOException
	{
		// The type is written before it is checked, so an unsupported type throws after this word
		// is already on the stream.
		out.putLong(dataConnectionType);
		switch(dataConnectionType)
		{
			// TCP address type
			case 1 :
				out.putLong(tcp_addr.length);
				for (int i = 0; i < tcp_addr.length; i++)
				{
					out.putLong(tcp_addr[i].ip_addr);
					out.putShort(tcp_addr[i].port);
					int envEntries = 0;
					// A null environment is sent as zero entries.
					if(null != tcp_addr[i].addr_env)
					{
						envEntries = tcp_addr[i].addr_env.size();
					}
					out.putLong(envEntries);
					if(0 != envEntries)
					{
						// Pairs go out in the Properties enumeration order. Each key must be a
						// String, or the cast fails.
						Enumeration envNameEnum = tcp_addr[i].addr_env.keys();
						Properties addr_env = tcp_addr[i].addr_env;
						while(envNameEnum.hasMoreElements())
						{
							String key = (String) envNameEnum.nextElement();
							out.putString(key);
							out.putString(addr_env.getProperty(key));
						}
						
						
					}
				}
				break;
			default :
				throw new IOException("Invalid addr type");
		}

	}

	/**
	 * Set the contents of the message data from the supplied stream buffer.
	 * 
	 *	@param in   Where to read values from
	 */
	public void read(NdmpInput in) throws IOException
	{
		// Do Nothing, this is a request type ONLY and not a reply type
	}

	/**
	 * Write a message about this data type to the designated debug log.
	 * 
	 *	@param log    The debug log to write to.
	 */
	public void writeLog(NdmpDebugLog log)
	{
				
        String debugString = new String( "Data Connection Type : " + dataConnectionType + "\n\r\t\t" +
                							"There are " + tcp_addr.length + " enteries for tcp_addr ");
        
        for (int i = 0; i < tcp_addr.length; i++)
        {
        	int addr = tcp_addr[i].ip_addr;
            char [] ar = new char[4];

            ar[0] = (char)(addr & 0xff);
            ar[1] = (char)((addr & 0xff00) >> 8);
            ar[2] = (char)((addr & 0xff0000) >> 16);
            // The masked value is a negative int, so the unsigned shift is needed to keep the top
            // octet in 0..255. For example, 0x0100007F logs as 127.0.0.1.
            ar[3] = (char)((addr & 0xff000000) >>> 24);
        	
        	debugString =  debugString + "\n\r\t\t " + "Ip Addr = " + tcp_addr[i].ip_addr + " :  " +  (int) ar[0] + "." + (int) ar[1] + "." + (int) ar[2]  + "." + (int) ar[3] + " \t " +
        									 "Ip Port #" + tcp_addr[i].port + "\n\r" +
        									"\t\t Env Vars: " + (tcp_addr[i].addr_env == null ? "" : tcp_addr[i].addr_env.toString());
        }
        log.println(50, debugString);		
	}

}
