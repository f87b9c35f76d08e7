package com.soltevo.offtap.ndmpcopy.messages.data.v4;

import java.util.Properties;

/**
	* Helper class used to hold addresses to tcp addresses
	*/
public class NdmpTcpAddress 
{
	/**
	 * Holds four octets. The lowest byte is printed first in the debug logs.
	 */
	public int ip_addr;
	public short port;
	public Properties addr_env;
	
	/**
	 * Create a new NDMP V4 INET TCP address.
	 * 
	 * @param ip_addr int
	 * @param port short
	 */
	public NdmpTcpAddress(final int ip_addr, final short port)
	{
		this.ip_addr = ip_addr;
		this.port = port;
		this.addr_env = null;
	}

	/**
	 * Create a new empty NDMP V4 INET TCP address.
	 */	
	public NdmpTcpAddress()
	{
		this.ip_addr = 0;
		// addr_env keeps its default of null.
		this.port = 0;
	}
}
