/*
 * Holds one filer's name, address, path and login details in public fields that callers set
 * directly, and writes them to the debug log through NdmpDebug.
 */
package com.soltevo.offtap.ndmpcopy.ndmpcopycmd;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebug;

public class NdmpFilerInfo
{
	//filer local information
	public String filerName;
	public String filerIP;
	public String pathName;
	
	//authentication information
	public boolean authNeeded;
	public String usrName;
	public String usrPasswd;
	public String authType;
	
	public NdmpFilerInfo()
	{
		authNeeded = true;
	}
	
	/**
	 * Sets the name, path and credentials; filerIP is not assigned here, so it stays null, and
	 * authentication is marked as needed.
	 */
	public NdmpFilerInfo(String fName, String pName, String uName, String uPasswd, String aType)
	{
		filerName = fName;
		pathName = pName;
		usrName = uName;
		usrPasswd = uPasswd;
		authType = aType;
		authNeeded = true;
	}
	
	
	/**
	 * Copies the name, path and credential fields from cpy; authNeeded starts as true whatever cpy
	 * holds.
	 */
	public NdmpFilerInfo(NdmpFilerInfo cpy)
	{
		filerName = cpy.filerName;
		pathName = cpy.pathName;
		usrName = cpy.usrName;
		usrPasswd = cpy.usrPasswd;
		authType = cpy.authType;
		authNeeded = true;
	}
	
	/**
	 * Logs each field with the method name as a prefix; a null password is still logged as null.
	 */
	public void printFilerInfo()
	{
		String methodname = "printFilerInfo";
		
		NdmpDebug.dbgPrintln(methodname + ": filerName = ", filerName);
		NdmpDebug.dbgPrintln(methodname + ": pathName = ", pathName);
		NdmpDebug.dbgPrintln(methodname + ": usrName = ", usrName);
		// the password itself is never written to the debug log
		NdmpDebug.dbgPrintln(methodname + ": usrPasswd = ", usrPasswd == null ? null : "********");
		NdmpDebug.dbgPrintln(methodname + ": authType = ", authType);
		NdmpDebug.dbgPrintln(methodname + ": authNeeded = ", String.valueOf(authNeeded));
	}

}
