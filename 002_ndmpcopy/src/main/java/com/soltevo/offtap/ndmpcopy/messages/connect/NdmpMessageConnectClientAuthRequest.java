/*
 * Moves an NdmpAuthData between the streams and the log, choosing fields by its numeric auth type.
 * Type 1 carries an ID and a password as strings. Type 2 carries an ID and a digest. Any other
 * type carries the type code alone. Writing and logging do nothing while no auth data is set, as
 * after the no-argument constructor.
 */
package com.soltevo.offtap.ndmpcopy.messages.connect;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

public class NdmpMessageConnectClientAuthRequest extends NdmpMessageData {
	
	protected NdmpAuthData authData;
	
	public NdmpMessageConnectClientAuthRequest() {
		this.authData = null;
	}

	public NdmpMessageConnectClientAuthRequest(NdmpAuthData authtData) {
		this.authData = authtData;
	}
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#read(com.soltevo.offtap.ndmpcopy.streams.NdmpInput)
	 */
	public void read(NdmpInput ndmpInput) throws IOException {
		// Reading always builds a new NdmpAuthData, replacing any data given to the constructor.
		authData = new NdmpAuthData();
		authData.authtype = ndmpInput.getLong();
		switch (authData.authtype) {
		case 1:
			authData.auth_id = ndmpInput.getString();
			authData.auth_passwd = ndmpInput.getString();
			break;
		case 2:
			authData.auth_id = ndmpInput.getString();
			authData.auth_digest = ndmpInput.getBytes(authData.auth_digest.length);
			break;
		default:
			break;
		}
	}
	
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#write(com.soltevo.offtap.ndmpcopy.streams.NdmpOutput)
	 */
	public void write(NdmpOutput ndmpOutput) throws IOException {
		if ( null == authData ) {
			return;
		}
		ndmpOutput.putLong(authData.authtype);
		switch (authData.authtype) {
		case 1:
			ndmpOutput.putString(authData.auth_id);
			ndmpOutput.putString(authData.auth_passwd);
			break;
		case 2:
			ndmpOutput.putString(authData.auth_id);
			// The array's own length is passed as the fixed length, so the whole digest is
			// written.
			ndmpOutput.putFixedLenBytes(authData.auth_digest, authData.auth_digest.length);
			break;
		default:
			break;
		}
	}
	/* (non-Javadoc)
	 * @see com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData#writeLog(com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog)
	 */
	public void writeLog(NdmpDebugLog ndmpDebugLog) {
		if ( null == authData ) {
			return;
		}
		String debugstring = "Auth Type: " + authData.authtype + "\r\n"; 
		switch (authData.authtype) {
		case 1:
			// The password is masked in the log; only the ID is printed in clear.
			debugstring = debugstring + 
				"\t Auth ID : " + authData.auth_id + 
				"\t Passwd : ********";
			break;
		case 2:
			debugstring = debugstring + 
				"\t Auth ID : " + authData.auth_id + "\r\n" +
				"\t auth_digest : ";
			// Each digest byte is appended after a space as a signed decimal, so a byte of 0xFF
			// shows as -1.
			for ( int i = 0; i < authData.auth_digest.length; i ++ ) {
				debugstring = debugstring + " " + authData.auth_digest[i];
			}
			break;
		default:
			break;
		}
		ndmpDebugLog.println(50, debugstring);
	}
}
