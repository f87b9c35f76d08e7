/*
 * Builds the start backup request from a backup type name and a set of environment properties. The
 * type name is written first, then the property count, then each key and its value as strings.
 * Reading does nothing.
 */
package com.soltevo.offtap.ndmpcopy.messages.data;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class NdmpMessageDataStartBackupRequest extends NdmpMessageData {

	private String butype;
	private Properties pval;	
	
	/**
	 * This constructor leaves both fields null, so write and writeLog need the other constructor
	 * first.
	 */
	public NdmpMessageDataStartBackupRequest() {}
	
	public NdmpMessageDataStartBackupRequest(String bu_type, Properties environ) {
		this.butype = bu_type;
		this.pval = environ; 
	}
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#read(com.soltevo.offtap.ndmpcopy.streams.NdmpInput)
	 */
	public void read(NdmpInput ndmpInput) {
		/* This is a request */
		return;
	}
	
	public void write(NdmpOutput ndmpOutput) throws IOException {
	
		Enumeration elist = this.pval.propertyNames();
		ndmpOutput.putString(this.butype);
		ndmpOutput.putLong(this.pval.size());
		// The loop is bounded by size(), which matches the count written just before, so the
		// reader is told exactly how many pairs follow.
		for (int i = 0; i < this.pval.size(); i++ ) {
			String key = (String)elist.nextElement();
			ndmpOutput.putString(key);
			ndmpOutput.putString(this.pval.getProperty(key));
		}
	}
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#writeLog(com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog)
	 */
	public void writeLog(NdmpDebugLog ndmpDebugLog) {
		ndmpDebugLog.println(50, 
							 "Start Backup Req for Butype: " + this.butype );
		ndmpDebugLog.println(50, 
							 "Start Backup Env Vars: " + this.pval.toString() );
		
	}
}
