package com.soltevo.offtap.ndmpcopy.messages.config;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageDataReply;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 *  Represent NDMP_CONFIG_GET_BUTYPE_INFO Reply message
 */
public class NdmpMessageConfigGetBuTypeInfoRReply extends NdmpMessageDataReply {
	//buType specific info list
	protected NdmpButypeInfo[] butypeInfo = null;
	
	/**
	 * read message from a stream
	 * @param in
	 * @throws IOException
	 */
	public void read(NdmpInput in) throws IOException{
		super.read(in);
		
        // A count of zero or less reads no entries and leaves butypeInfo null.
        int infoCount = in.getLong();
		
		List<NdmpButypeInfo> infos = new ArrayList<NdmpButypeInfo>();
		
		for (int i = 0;  i < infoCount;  ++i)
		{
			NdmpButypeInfo info = new NdmpButypeInfo();
			info.butype_name = in.getString();
			info.default_env = new Properties();
			int j = in.getLong();
			// j counts pairs, each read as name then value. A repeated name keeps the later value.
			while( j-- > 0 ){
				info.default_env.put(in.getString(), in.getString());
			}
			info.attrs = in.getLong();
			infos.add(info);
		}
		
		// An empty list leaves butypeInfo null rather than an empty array. writeLog and checkEnv
		// both allow for null.
		if (!infos.isEmpty())
		{
			butypeInfo = infos.toArray(new NdmpButypeInfo[infos.size()]);
		}
		
	}
	
	/**
	 * write msg into a stream
	 * @param out
	 * @throws IOException
	 */
	public void write(NdmpOutput out) throws IOException{
		
	}
	
	
	/**
	 * write msg into log file
	 * @param debugLog
	 */
	public void writeLog(NdmpDebugLog debugLog){
		
		String debugstring = "";
		
		// Null counts as zero entries, so logging before read still works.
		int infoCount = (null == butypeInfo) ? 0 : butypeInfo.length;
		debugLog.println(50, "Total of " + infoCount + " butype infos.");
		for (int i = 0;  i < infoCount;  ++i)
		{
			debugstring += 
			"BuType Info["+ i +"] :" + " Name : " 
				+ butypeInfo[i].butype_name + "\r\n" + 
			"\t"+" Env Var : "
					+ butypeInfo[i].default_env.toString() 
					+ "\r\n" + 
			"\t"+" Attr : "+ butypeInfo[i].attrs + "\r\n" ;
		}
		
		debugLog.println(50, debugstring);
		
		super.writeLog(debugLog);
	}
	
	/**
	 * check if the env variable is supportted by this NDMP server
	 * @param name
	 * @return
	 */
	public boolean checkEnv(String name){
		int infoCount = (null == butypeInfo) ? 0 : butypeInfo.length;
		
		for (int i = 0;  i < infoCount;  ++i)
		{
			// The comparison is exact and case-sensitive. Only the first "dump" entry is
			// consulted, and the method returns on it whatever later entries hold.
			if (0 == butypeInfo[i].butype_name.compareTo("dump"))
			{
				if ( null != butypeInfo[i].default_env.getProperty(name))
				{
					return true;
				}
				else
				{
					return false;
				}
			}
		}
		return false;
	}
	
}
