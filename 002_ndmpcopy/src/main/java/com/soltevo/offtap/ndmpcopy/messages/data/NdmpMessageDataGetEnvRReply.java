package com.soltevo.offtap.ndmpcopy.messages.data;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageDataReply;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;

import java.io.IOException;
import java.util.Properties;

public class NdmpMessageDataGetEnvRReply extends NdmpMessageDataReply {
	
	protected Properties env;
	
	/*
	 *@see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#read()
	 */
	public void read(NdmpInput ndmpInput) throws IOException {
		super.read(ndmpInput);
		// A new table is made on each read, so entries from an earlier reply never carry over.
		this.env = new Properties();
		// A count comes first, then that many name and value string pairs. A count of zero or less
		// gives an empty table, and a repeated name keeps its last value.
		int numprop = ndmpInput.getLong();
		for (int i = 0; i < numprop; i++ ) {
			this.env.put(ndmpInput.getString(), 
						 ndmpInput.getString());
		}
	}
	
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageDataReply#writeLog(com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog)
	 */
	public void writeLog(NdmpDebugLog ndmpDebugLog) {
		ndmpDebugLog.println(50, 
							 "Env Vars: " + ((null==this.env)?"":this.env.toString()));
		super.writeLog(ndmpDebugLog);
	}
	
	/**
	 * 
	 * @param key
	 * 		Key for which the value needs to be retrieved
	 * 
	 * @return
	 * 		value corresponding to key, or null if no environment was read.
	 */
	public Object getValue(Object key) {
		if ( null == this.env ) {
			return null;
		}
		return this.env.get(key);
	}
}
