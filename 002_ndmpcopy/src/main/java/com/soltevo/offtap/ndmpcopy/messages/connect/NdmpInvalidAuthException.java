/*
 * Checked exception thrown when credentials are null or name an unknown auth type.
 */
package com.soltevo.offtap.ndmpcopy.messages.connect;

public class NdmpInvalidAuthException extends Exception {

	public NdmpInvalidAuthException(String e) {
		super(e);
	}
	
	public NdmpInvalidAuthException(Exception e) {
		super(e);
	}

}
