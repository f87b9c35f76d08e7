/*
 * Builds the start recover request in three parts. First the environment, as a count followed by
 * key and value strings. Then the list of names, as a count followed by each entry's fields. Last,
 * the backup type name. A null environment or list is sent as a count of 0. Reading does nothing,
 * and the log prints the type, the environment and every entry.
 */
package com.soltevo.offtap.ndmpcopy.messages.data;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;
import com.soltevo.offtap.ndmpcopy.util.NdmpCons;

import java.io.IOException;
import java.util.Enumeration;
import java.util.Properties;

public class NdmpMessageDataStartRecoverRequest extends NdmpMessageData {

	private Properties env;
	private NdmpFileInfo[] nlist;
	private String bu_type;	
	
	public NdmpMessageDataStartRecoverRequest() {}
	
	public NdmpMessageDataStartRecoverRequest(Properties env, 
											  NdmpFileInfo[] names, 
											  String butype) 
	{
		this.bu_type = butype;
		this.env = env;
		this.nlist = names; 
	}
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#write(com.soltevo.offtap.ndmpcopy.streams.NdmpOutput)
	 */
	public void write(NdmpOutput ndmpOutput) throws IOException {
		if ( null == this.env ) {
			ndmpOutput.putLong(0);
		} else {
			// keys() walks the entries set directly, the same ones that size() counts, so the
			// count written matches the number of pairs.
			Enumeration elist = this.env.keys();
			ndmpOutput.putLong(this.env.size());
			for (int i = 0; i < this.env.size(); i++ ) {
				String key = (String)elist.nextElement();
				ndmpOutput.putString(key);
				ndmpOutput.putString(this.env.getProperty(key));
			}
		}
		if ( null == this.nlist ) {
			ndmpOutput.putLong(0);
		} else {
			ndmpOutput.putLong(this.nlist.length);
			for ( int i = 0; i < this.nlist.length; i ++ ) {
				// Each entry sends four strings in this order: original name, destination path,
				// new name and other name. Its two 64-bit values follow.
				ndmpOutput.putString(this.nlist[i].originalFilename);
				ndmpOutput.putString(this.nlist[i].destinationPath);
				ndmpOutput.putString(this.nlist[i].newFilename);
				ndmpOutput.putString(this.nlist[i].otherFilename);
				// Each 64-bit value goes out as two longs, the result of getHighByte before
				// getLowByte, with node first and fhInfo second.
				ndmpOutput.putLong(NdmpCons.getHighByte(this.nlist[i].node));
				ndmpOutput.putLong(NdmpCons.getLowByte(this.nlist[i].node));
				ndmpOutput.putLong(NdmpCons.getHighByte(this.nlist[i].fhInfo));
				ndmpOutput.putLong(NdmpCons.getLowByte(this.nlist[i].fhInfo));
			}
		}
		// The backup type comes last, after both counted lists.
		ndmpOutput.putString(this.bu_type);
	}

	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#read(com.soltevo.offtap.ndmpcopy.streams.NdmpInput)
	 */
	public void read(NdmpInput ndmpInput) throws IOException {
		return;
	}
	
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#writeLog(com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog)
	 */
	public void writeLog(NdmpDebugLog ndmpDebugLog) {
		ndmpDebugLog.println(50, 
			 				 "Recover start Req with Butype " + this.bu_type);
		String debugstring = "Recover start Req with Env: " + ((null == this.env) ? "" : this.env.toString()) + "\r\n";
		// The null check is part of the loop condition, so a null list logs only the environment
		// line.
		for ( int i = 0 ; null != this.nlist && i < this.nlist.length; i ++ ) {
			debugstring = debugstring + 
				"\t Ndmp_name [" + i + "] : " + 
				"Original Path : " + this.nlist[i].originalFilename + "\r\n" +
				"\t Destination path : " + this.nlist[i].destinationPath + "\r\n"+
				"\t New Name : " + this.nlist[i].newFilename + 
				"\t Other Name : " + this.nlist[i].otherFilename + "\r\n" +
				"\t Node : " + this.nlist[i].node + 
				"\t fh_info : " + this.nlist[i].fhInfo + "\r\n" ;
		}
		ndmpDebugLog.println(50, debugstring);
	}
}
