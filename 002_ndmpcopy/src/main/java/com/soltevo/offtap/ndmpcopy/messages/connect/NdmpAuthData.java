/*
 * Holds client credentials. The checked constructors turn a type name into a code: "text" gives 1
 * and "md5" gives 2, and any other name throws NdmpInvalidAuthException. The fields are public, so
 * message classes can fill them from the stream after using the no-argument constructor, which
 * skips all checks.
 */
package com.soltevo.offtap.ndmpcopy.messages.connect;

public class NdmpAuthData {
	public int authtype;
	public String auth_id;
	public String auth_passwd;
	public byte[] auth_digest;
	
	public NdmpAuthData() {
		
	}

	public NdmpAuthData(String autht,String authid, String passwd) throws NdmpInvalidAuthException {
		if ( 	null == authid ||
				null == passwd ||
						null == autht 
			) {
			throw new NdmpInvalidAuthException(
					"Null data passed to NdmpAuthData " +
					autht + ", " +
					authid + ": " +
					passwd);
		}
		// compareTo returns 0 only on an exact, case-sensitive match, so "MD5" or "Text" is
		// rejected.
		if ( 0 == autht.compareTo("text") ) {
			authtype =	1;
		} else if ( 0 == autht.compareTo("md5") ) {
			authtype =	2;
		} else {
			throw new NdmpInvalidAuthException(
					"Unknown auth type specified " + 
					autht);
		}
		this.auth_passwd=passwd;
		this.auth_id = authid;
		auth_digest = null;
	}
	
	public NdmpAuthData(String autht,String authid, 
			String passwd, byte[] auth_digest) 
			throws NdmpInvalidAuthException {
		if ( 	null == authid ||
				null == passwd ||
						null == autht 
			) {
			throw new NdmpInvalidAuthException(
					"Null data passwd to NdmpAuthData " +
					autht + ", " +
					authid + ": " +
					passwd);
		}
		if ( 0 == autht.compareTo("text") ) {
			authtype =	1;
		} else if ( 0 == autht.compareTo("md5") ) {
			authtype =	2;
		} else {
			throw new NdmpInvalidAuthException(
					"Unknown auth type specified " + autht);
		}
		this.auth_passwd=passwd;
		this.auth_id = authid;
		this.auth_digest = null;
		// The digest is checked last, so a null digest throws only after type, ID and password
		// have passed their checks.
		if ( null == auth_digest ) {
			throw new NdmpInvalidAuthException("Null auth digest");
		}
		this.auth_digest = auth_digest;
	}

}
