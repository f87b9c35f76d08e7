/*
 * Decodes the file system information reply. After the inherited error code comes a count, then
 * for each file system a flags word, three strings, five 64-bit sizes, an environment of
 * name/value pairs and a status string. Entries are collected into fsInfo in stream order, and
 * writeLog renders them all into one debug line followed by the error code.
 */
package com.soltevo.offtap.ndmpcopy.messages.config;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageDataReply;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;
import com.soltevo.offtap.ndmpcopy.util.NdmpCons;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Properties;

/**
 * 
 * Represent NDMP_CONFIG_GET_FS_INFO Reply message
 */
public class NdmpMessageConfigGetFsInfoRReply extends NdmpMessageDataReply {
	/**
	 * Null until read finds at least one entry or the two-argument constructor supplies an array,
	 * which is stored as given.
	 */
	protected  NdmpFsInfo[] fsInfo;

	public NdmpMessageConfigGetFsInfoRReply(){
		;
	}
	
	public NdmpMessageConfigGetFsInfoRReply(int errorcode, NdmpFsInfo[] fsInfo){
		super(errorcode);
		this.fsInfo = fsInfo;
	}
	
	
	/**
	 * read message from stream
	 * @param in
	 * @throws IOException
	 */
	public void  read(NdmpInput in) throws IOException {
		super.read(in);
		// The reads below must keep this exact order, since each value is taken positionally from
		// the stream.
		int len = in.getLong();
		List<NdmpFsInfo> infos = new ArrayList<NdmpFsInfo>();
		for(int i=0; i<len; ++i){
			NdmpFsInfo info = new NdmpFsInfo();
			info.invalid = in.getLong();
			info.fs_type = in.getString();
			info.fs_logical_device  = in.getString();
			info.fs_physical_device = in.getString();
			// Each 64-bit value is assembled by NdmpCons.toLong from two consecutive 32-bit reads,
			// passed in the order they were read.
			info.total_size = NdmpCons.toLong(in.getLong(),in.getLong());
			info.used_size = NdmpCons.toLong(in.getLong(),in.getLong());
			info.avail_size = NdmpCons.toLong(in.getLong(),in.getLong());
			info.total_inode  = NdmpCons.toLong(in.getLong(),in.getLong());
			info.used_inode   = NdmpCons.toLong(in.getLong(),in.getLong());
			info.fs_env  = new Properties();
			// Number of environment pairs, each a name then a value; a repeated name keeps the
			// later value because Properties replaces on put.
			int j = in.getLong();
			while(j-- > 0){
				info.fs_env.put(in.getString(),in.getString());
			}
			info.fs_status  = in.getString();
			infos.add(info);
		}
		// With zero entries, fsInfo keeps its previous value instead of becoming an empty array.
		if(!infos.isEmpty()){
			fsInfo = infos.toArray(new NdmpFsInfo[infos.size()]);
		}
	}
	
	/**
	 * write msg into stream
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
	   // A null array counts as zero entries, so logging before any read still works.
	   int fsinfocount = (null == fsInfo) ?  0  : fsInfo.length;
	   debugstring += "There are "+ fsinfocount +" enteries for FS Info."+ "\r\n";
	   for (int i = 0;  i < fsinfocount;  ++i)
	   {
		   debugstring += 
		        "FS Info ["+ i +"] :" + " Invalid : " 
	   				+ fsInfo[i].invalid+ "\r\n" + 
	         	"\t"+" fs_type : "
	   				+ fsInfo[i].fs_type + "\r\n" + 
	   	   	"\t"+" fs_logical_device : "+ fsInfo[i].fs_logical_device + "\r\n" +
	   	   	"\t"+" fs_physical_device : "+ fsInfo[i].fs_physical_device + "\r\n" ;
	   	   	
	   	   	debugstring += 
	   	   	"\t"+" total_size : "
	   	   		+ fsInfo[i].total_size + "\r\n" + 
	   	   	"\t"+" used_size : "
  	   	   		+ fsInfo[i].used_size + "\r\n" + 
  	   	   	"\t"+" avail_size : "
  	   	   		+ fsInfo[i].avail_size + "\r\n" + 
	        	"\t"+" total_inode : "
	   	   		+ fsInfo[i].total_inode + "\r\n" + 
	   	   	"\t"+" used_inode : "
	   	   		+ fsInfo[i].used_inode + "\r\n" ;
	    	    	      	   	   	
	   	   	debugstring += 
	   	   	"\t"+" fs_env : "
	   	   		+ fsInfo[i].fs_env.toString() + "\r\n" + 
	   	   	"\t"+" fs_status : "
	   	   		+ fsInfo[i].fs_status + "\r\n" ;
	    }
	   
	   // All entries go out in a single call at level 50, before the inherited error code line.
	   debugLog.println(50, debugstring);
	   
	   super.writeLog(debugLog);
	   }

}
