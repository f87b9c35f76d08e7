package com.soltevo.offtap.ndmpcopy.ndmpcopy;

import com.soltevo.offtap.ndmpcopy.NDMPCopy;
import com.soltevo.offtap.ndmpcopy.messagereader.NdmpMessageQueueOut;
import com.soltevo.offtap.ndmpcopy.messagereader.QueueNode;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessage;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageDataReply;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageFactory;
import com.soltevo.offtap.ndmpcopy.messages.config.NdmpMessageConfigGetAuthAttrRReply;
import com.soltevo.offtap.ndmpcopy.messages.config.NdmpMessageConfigGetBuTypeInfoRReply;
import com.soltevo.offtap.ndmpcopy.messages.config.NdmpMessageConfigGetHostInfoRReply;
import com.soltevo.offtap.ndmpcopy.messages.connect.NdmpAuthData;
import com.soltevo.offtap.ndmpcopy.messages.connect.NdmpInvalidAuthException;
import com.soltevo.offtap.ndmpcopy.messages.data.NdmpFileInfo;
import com.soltevo.offtap.ndmpcopy.messages.data.NdmpMessageDataListenRReply;
import com.soltevo.offtap.ndmpcopy.messages.log.NdmpMessageLogMessageRequest;
import com.soltevo.offtap.ndmpcopy.messages.notify.NdmpMessageNotifyConnectedRequest;
import com.soltevo.offtap.ndmpcopy.messages.notify.NdmpMessageNotifyDataHaltedRequest;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdArgs;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdException;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpFilerInfo;
import com.soltevo.offtap.ndmpcopy.util.MD5;
import com.soltevo.offtap.ndmpcopy.util.NdmpCons;
import com.soltevo.offtap.ndmpcopy.util.NdmpFatalException;
import com.soltevo.offtap.ndmpcopy.util.NdmpTimeOutException;

import java.io.IOException;
import java.lang.reflect.Constructor;
import java.lang.reflect.InvocationTargetException;
import java.net.UnknownHostException;
import java.util.Properties;

/** This class handles the sending and interpreting of message to
 * and from the source and destination machines and managing the
 * resulting data transfer.
 */

public class NdmpCopyOperation {
    protected NdmpCopyData copyData;
    protected int threadState;
    protected static final int InitState = 0;
    protected static final int RunState = 1;
    protected static final int WaitState = 2;
    
    /**
     * Versions at or below this use the base class directly. createCopyOp looks for subclasses
     * only above it.
     */
    public static final int BaseCopyVersion = 3;
    private boolean alreadyshutdown = false;
    	
    /**
     * This method creates the object from the appropriate class.
     * 
     * @param copyData
     * 		  The NdmpCopyData object containing all the information 
     *        about the transfer
     *        
     * @return An instance of the appropriate class based on version.
     *          
     * @throws NdmpFatalException
     *       Thrown if the copyop instance could not be created*/
    public static NdmpCopyOperation createCopyOp(NdmpCopyData copyData) 
    throws NdmpFatalException {
	String classname = "NdmpCopyOperation";
	String packagename = NdmpCopyOperation.class.getPackage().getName()+".";
	Class copyOp = null;
	
	// Picks the highest versioned subclass that exists, counting down from copyData.version. With
	// version 5 it tries v5.NdmpCopyOperationV5, then v4.NdmpCopyOperationV4, then falls back to
	// this class. With version 3 or lower the loop does not run.
	for(int i = copyData.version; i > BaseCopyVersion && null == copyOp; i--)
	    {
		try {
		    copyOp = Class.forName(packagename+"v"+i+"."+
					   classname+"V"+i);
		}
		catch(ClassNotFoundException e)
		    {
			copyOp = null;
		    }
	    }
	if (null == copyOp)
	    {
		try {
		    copyOp = Class.forName(packagename+classname);
		}
		catch(ClassNotFoundException e)
		    {
			copyData.debugLog.println(20,
						  e, 
						  "Class NdmpCopyOperation not found");
			throw new NdmpFatalException("Initialization failed");			   
		    }
	    }
	Class[] argsType = {NdmpCopyData.class};
	Object[] args = {copyData};
	Constructor copyOpConst;
	try {
	    // getConstructor finds only public constructors, so every versioned subclass needs a
	    // public constructor taking exactly one NdmpCopyData.
	    copyOpConst = copyOp.getConstructor(argsType);
	}
	catch (NoSuchMethodException e)
	    {
		copyData.debugLog.println(20,
					  e, 
					  "Failed to get constructor for copyOp");
		throw new NdmpFatalException("Initialization failed");
	    }
	if (null == copyOpConst)
	    {
		copyData.debugLog.println(20,
					  "Got null constructor for copyOp");
		throw new NdmpFatalException("Initialization failed");
	    }
	try {
	    NdmpCopyOperation newCopyOp = 
		(NdmpCopyOperation) copyOpConst.newInstance(args);
	    return newCopyOp;
	}
	catch (InstantiationException e)
	    {
		copyData.debugLog.println(20,
					  "Failed to create instance for copyOp");
		throw new NdmpFatalException("Initialization failed");
	    }
	catch (IllegalAccessException e)
	    {
		copyData.debugLog.println(20,
					  "Failed to create instance for copyOp");
		throw new NdmpFatalException("Initialization failed");
	    }
	catch (IllegalArgumentException e)
	    {
		copyData.debugLog.println(20,
					  "Failed to create instance for copyOp");
		throw new NdmpFatalException("Initialization failed");
	    }
	catch (InvocationTargetException e)
	    {
		copyData.debugLog.println(20,
					  "Failed to create instance for copyOp");
		throw new NdmpFatalException("Initialization failed");
	    }
    } //createCopyOp	    

    /** The constructor takes as argument a NdmpCopyData object which 
     * contains the required data for the copy operation. */
    public NdmpCopyOperation(NdmpCopyData copyData) {
	this.copyData = copyData;
	threadState = InitState;
    }

    /** Takes the source and destination (address, login, password, path) of one copy, as
     * NDMPCopy.copy does; the operation it builds runs that whole copy through NDMPCopy.copy when
     * startCopyOperation is called. */
    public static class Builder {
	private final NdmpCopyCmdArgs args = new NdmpCopyCmdArgs();
	private final NdmpFilerInfo src = args.filerInfo[NdmpCopyCmdArgs.srcFiler];
	private final NdmpFilerInfo dst = args.filerInfo[NdmpCopyCmdArgs.dstFiler];

	public Builder withSourceIpAddress(String v) { src.filerName = v; return this; }
	public Builder withSourceLogin(String v) { src.usrName = v; return this; }
	public Builder withSourcePassword(String v) { src.usrPasswd = v; return this; }
	public Builder withSourcePathInfo(String v) { src.pathName = v; return this; }
	public Builder withDestinationIpAddress(String v) { dst.filerName = v; return this; }
	public Builder withDestinationLogin(String v) { dst.usrName = v; return this; }
	public Builder withDestinationPassword(String v) { dst.usrPasswd = v; return this; }
	public Builder withDestinationPathInfo(String v) { dst.pathName = v; return this; }

	public NdmpCopyOperation build() {
	    return new NdmpCopyOperation(new NdmpCopyData(args)) {
		@Override
		public void startCopyOperation() throws NdmpFatalException {
		    try {
			NDMPCopy.copy(src.filerName, src.pathName, src.usrName, src.usrPasswd,
				      dst.filerName, dst.pathName, dst.usrName, dst.usrPasswd);
		    } catch (NdmpCopyCmdException | UnknownHostException | NdmpInvalidAuthException e) {
			throw new NdmpFatalException(e.getMessage());
		    }
		}
	    };
	}
    }

    /** The orchestration of the transfer is done by this method. It consists
     * of 3 main steps. First it does some set up of the copy object, then it
     * sets up the connection for data transfer and then initiates the more 
     * meaty part of the operation */
    public void rocknRoll() 
	throws NdmpFatalException 
	{
	    // Order matters. setupCopyData fills envVar before startDump sends it, and the destination
	    // must be listening, with the source connected to it, before dump and restore start.
	    setupCopyData();

	    setupCopyConnection();

	    startCopyOperation();
	}

    /** This method does the following setups:
     * 
     * 1 - start the message reader threads
     * 2 - authenticate both source and destination servers
     * 3 - verifies that both servers are NetApp filers
     * 4 - sets up the dump parameters for the transfer
     * 
     * @throws NdmpFatalException if there is any error at this stage
     * 
     * */ 
    public void setupCopyData()
	throws NdmpFatalException
	{
	    // Step 1: Start message reader threads
	    copyData.filerData[0].msgReader.start();
	    copyData.filerData[1].msgReader.start();

	    // Step 2: Authenticate with both servers
	    authenticate(0);	    
	    copyData.out.println("Ndmpcopy: "+
				 copyData.cmdArgs.filerInfo[0].filerName+
				 ": "+"Connect: Authentication successful");

	    authenticate(1);	

	    copyData.out.println("Ndmpcopy: "+
				 copyData.cmdArgs.filerInfo[1].filerName+
				 ": "+"Connect: Authentication successful");	    

	    // Step 3: Check if they are NetApp filers.
	    checkFilerType(0);
	    checkFilerType(1);
	    // Step 4: Set up dump parameters
	    addDumpName();

	    // REPLICATE must be in envVar before startDump, which sends the whole envVar with the
	    // backup request.
	    if(true == copyData.cmdArgs.incrForever)
		{
		// increment level forever. 
		copyData.cmdArgs.envVar.put("REPLICATE","Y");		
		}
	    
	    addExcludeFiles();

	} //setupCopyData

    /** This method creates the connection string for the data transfer. It
     * does this by first contacting the destination with a DATA_LISTEN 
     * request to get the dataconnectiontype, the ip address and the port 
     * number. Once this has been obtained it sends a DATA_CONNECT to the 
     * source informing it of the dataconnectiontype, ip address
     * and port to connect to. */
    public void setupCopyConnection() 
	throws NdmpFatalException {
	NdmpMessage msg = null, rmsg = null;
	NdmpMessageDataListenRReply msgData = null;
	NdmpMessageFactory msgFact = 
	    copyData.filerData[1].msgFactory;
	
	Class[] argT = {Integer.TYPE};
	Object[] arg = {new Integer(1)};
	// The destination (index 1) is asked to listen first, because the source can only be told
	// where to connect once the listen reply gives the connection type, address and port.
	msg = msgFact.createRequestMessage(NdmpCons.NDMP_DATA_LISTEN,
					   argT, arg);
	if (null == msg) {
	    copyData.debugLog.println(20, 
				      "Request message creation failed for "+
				      "DataListen");
	    abort("Connection setup for transfer failed");
	}
	rmsg = sendMessage(1, msg, 
			   NdmpCons.NDMP_DATA_LISTEN);
	if (null == rmsg) {
	    abort("Connection setup for transfer failed");
	}
	try {
	    msgData = (NdmpMessageDataListenRReply) rmsg.getMsgData();
	}
	catch(ClassCastException e)
	    {
		copyData.debugLog.println(20, e,
					  "Unexpected reply in "+
					  " response to "+
					  msg.msgClassName()+
					  " from "+
					  "destination"
					  );
		abort(e, "Connection setup for transfer failed");
	    }
	Class[] argtT = {Integer.TYPE, Integer.TYPE, Short.TYPE};
	// msgData is non-null here because every failure path above calls abort, which always throws.
	Object[] argt = {new Integer(msgData.dataConnectionType),
			 new Integer(msgData.tcpIpAddr),
			 new Short(msgData.tcpPort)};
	msgFact = 
	    copyData.filerData[0].msgFactory;
	msg = msgFact.createRequestMessage(NdmpCons.NDMP_DATA_CONNECT,
					   argtT, argt);
	if (null == msg) {
	    copyData.debugLog.println(20, 
				      "Request message creation failed "+
				      "for DataConnect");
	    abort("Connection setup for transfer failed");
	}
	rmsg = null;
	rmsg = sendMessage(0, msg, 
			   NdmpCons.NDMP_DATA_CONNECT);
	if (null == rmsg) {
	    abort("Connection setup for transfer failed");
	}	
    }//setupCopyConnection
    
    /** This method starts the backup and restore operations on source and
     * destination respectively and then proceeds with the main copy 
     * operation */
    public void startCopyOperation()
	throws NdmpFatalException
	{
	    startDump(0);
	    startRestore(1);
	    processMessages();
	}//startCopyOperation

    /** The method authenticates the given filer, where filer is one of
     * source or destination. It creates an instance of NdmpAuthData,
     * using the cmdargs structure and a null digest. It then calls the
     * doMd5authentication method which does the appropriate steps if 
     * required and returns.
     */
    public void authenticate(int filer) 
    throws NdmpFatalException {
	NdmpAuthData authData = null;	
	NdmpFilerInfo filerInfo = copyData.cmdArgs.filerInfo[filer];
	NdmpMessage msg = null;
	NdmpMessageFactory msgFact = copyData.filerData[filer].msgFactory;
	
	if (null == filerInfo || null == msgFact) {
	    copyData.debugLog.println(20, "Null info for "+
				      NdmpCopyCmdArgs.filer(filer));
	    abort("Authentication failed for "+NdmpCopyCmdArgs.filer(filer));
	}
	try {
	    authData = new NdmpAuthData(filerInfo.authType, 
					filerInfo.usrName, 
					filerInfo.usrPasswd);
	}
	catch(NdmpInvalidAuthException e)
	    {
		copyData.debugLog.println(20, e, 
					  "Creation of auth data failed for "+
					  NdmpCopyCmdArgs.filer(filer));
		abort("Authentication failed for "+NdmpCopyCmdArgs.filer(filer));
	    }
	// The digest must be filled in before authData is packed into the CONNECT_CLIENT_AUTH request
	// below.
	doMd5authentication(filer, authData);

	Class[] argT = {NdmpAuthData.class};
	Object[] arg = {authData};
	msg = msgFact.createRequestMessage(NdmpCons.NDMP_CONNECT_CLIENT_AUTH,
					   argT, arg);	
	if (null == msg) {
	    copyData.debugLog.println(20,
				      "Failed to create "+
				      "CONNECT_CLIENT_AUTH message");
	    abort("Authentication failed for "+NdmpCopyCmdArgs.filer(filer));
	}
	msg = sendMessage(filer, msg, NdmpCons.NDMP_CONNECT_CLIENT_AUTH);
	if (null == msg) {
	    abort("Authentication failed for "+NdmpCopyCmdArgs.filer(filer));
	}	
    }//authenticate
    
    /** If the authentication type is md5 then this method obtains the
     * challenge, generates the digest and adds it to the given 
     * authData object. 
     */
    public void doMd5authentication(int filer, NdmpAuthData authData) 
    throws NdmpFatalException{
	NdmpFilerInfo filerInfo = copyData.cmdArgs.filerInfo[filer];
	NdmpMessage msg = null;
	NdmpMessageFactory msgFact = copyData.filerData[filer].msgFactory;

	// Only auth type 2 is handled as md5. Any other type returns with no digest set and relies on
	// the text password in authData.
	if (2 != authData.authtype)
	    {
		copyData.debugLog.
		    println(50, "Using text "+
			    "authentication for "+
			    NdmpCopyCmdArgs.filer(filer));
		return;
	    }	    
	copyData.debugLog.
	    println(50, "Using md5 "+
		    "authentication for "+
		    NdmpCopyCmdArgs.filer(filer));

	Class[] argT = {Integer.TYPE};
	Object[] arg = {new Integer(authData.authtype)};
	msg = msgFact.createRequestMessage(NdmpCons.NDMP_CONFIG_GET_AUTH_TYPE_ATTR,
					   argT, arg);	
	if (null == msg) {
	    copyData.debugLog.println(20,
				      "Failed to create "+
				      "GET_AUTH_TYPE_ATTR message");
	    abort("Authentication failed for "+NdmpCopyCmdArgs.filer(filer));
	}

	msg = sendMessage(filer, msg, NdmpCons.NDMP_CONFIG_GET_AUTH_TYPE_ATTR);
	if (null == msg) {
	    abort("Authentication failed for "+NdmpCopyCmdArgs.filer(filer));
	}
	NdmpMessageConfigGetAuthAttrRReply msgData = null;
	try {
	    msgData = (NdmpMessageConfigGetAuthAttrRReply) msg.getMsgData();
	}
	catch(ClassCastException e)
	    {
		copyData.debugLog.println(20, e,
					  "Unexpected reply in "+
					  " response to "+
					  msg.msgClassName()+
					  " from "+
					  NdmpCopyCmdArgs.filer(filer));
		abort(e, "Authentication failed for "+
		      NdmpCopyCmdArgs.filer(filer));
	    }
	if (null == msgData)
	    {
		copyData.debugLog.println(20,
					  "Null data in "+
					  "GET_AUTH_TYPE_ATTR reply message");
		abort("Authentication failed for "+
		      NdmpCopyCmdArgs.filer(filer));
	    }
	byte[] challenge = msgData.challenge;
	if (null == challenge)
	    {
		copyData.debugLog.
		    println(20,
			    "Null challenge from " +
			    NdmpCopyCmdArgs.filer(filer));
		abort("Authentication failed for "+
		      NdmpCopyCmdArgs.filer(filer));		
	    }
	// The 128 byte digest input is the password, zero padding, the
	// challenge and the password again.
	byte[] buf = new byte[128];
	// getBytes() uses the platform default charset, so non-ASCII passwords may encode differently
	// on different hosts.
	byte[] pwd = authData.auth_passwd.getBytes();
	for (int i = 0; i < buf.length; i++) 
	    {
		buf[i] = 0;
	    }
	int pwd_len = 0;
	// Only the first 32 password bytes enter the digest. Longer passwords are cut here, so two
	// passwords sharing those 32 bytes produce the same digest.
	if (pwd.length > 32)
	    {
		pwd_len = 32;		
	    }
	else
	    {
		pwd_len = pwd.length;
	    }
	System.arraycopy(pwd, 0, buf, 0, pwd_len);
	// The 128-byte digest input holds the password at offset 0, the challenge ending just before
	// the last pwd_len bytes, and the password again in those last bytes, with zeros in between.
	// For an 8-byte password and a 64-byte challenge: password at 0..7, zeros at 8..55, challenge
	// at 56..119, password at 120..127. pwd_len plus challenge.length must not exceed 128, or the
	// offset goes negative and arraycopy throws.
	System.arraycopy(challenge, 0, buf, buf.length-pwd_len-
			 challenge.length,  	
			 challenge.length);	
	System.arraycopy(pwd, 0, buf, buf.length-pwd_len, 
			 pwd_len);
	MD5 md5 = new MD5();
	authData.auth_digest = md5.digest(buf, 0, buf.length);
    } //doMd5authentication

    /** This method checks whether the filer in question is a NetApp filer
     * The GET_HOST_INFO message is sent to the filer and the reply
     * is parsed to see if it contains NetApp or Data ONTAP as shown below:
     *
     * ostype  = "NetApp ..."
     * osvers  = "NetApp Release..."
     * 
     * or   
     *
     * ostype  = "IBM ..."
     * osvers  = "Data ONTAP..."
     * 
     */
    public void checkFilerType(int filer) 
	throws NdmpFatalException {	
	// Filers with authNeeded false are not asked for host info and are accepted without the type
	// check.
	if (false == copyData.cmdArgs.filerInfo[filer].authNeeded)
	    {
		return;
	    }
	NdmpMessage msg = sendMessage(filer, NdmpCons.NDMP_CONFIG_GET_HOST_INFO);
	if (null == msg) {
	    abort("Initialization failed for "+
		  NdmpCopyCmdArgs.filer(filer));
	}
	NdmpMessageConfigGetHostInfoRReply msgData = null;
	try {
	    msgData = (NdmpMessageConfigGetHostInfoRReply) msg.getMsgData();
	}
	catch(ClassCastException e)
	    {
		copyData.debugLog.println(20, e,
					  "Unexpected reply in "+
					  " response to "+
					  msg.msgClassName()+
					  " from "+
					  NdmpCopyCmdArgs.filer(filer));
		abort(e, "Initialization failed for "+
		      NdmpCopyCmdArgs.filer(filer));
	    }	
	// && binds tighter than ||, so the check passes if either the first pair of prefixes or the
	// second pair both match.
	if (msgData.ostype.startsWith("NetApp") && 
	    msgData.osvers.startsWith("NetApp") ||
	    (msgData.ostype.startsWith("IBM") && 
	     msgData.osvers.startsWith("Data ONTAP")))
	    {
		// do nothing 
	    }
	else
	    {
		abort(NdmpCopyCmdArgs.filer(filer)+" is not a "+
		      "netapp host");
	    }	
    }//checkFilerType
    
    /** This method returns true if the given variable is supported to 
     * be supplied in the environment variable for the ndmp dump operation
     * and false otherwise */
    public boolean envSupported(String name, int filer) 
    throws NdmpFatalException {
	// Each call makes a fresh round trip to the filer. Nothing is cached between calls.
	NdmpMessage msg = sendMessage(filer, 
				      NdmpCons.NDMP_CONFIG_GET_BUTYPE_INFO);
	if (null == msg) {
	    abort("Initialization failed for "+
		  NdmpCopyCmdArgs.filer(filer));
	}	
	NdmpMessageConfigGetBuTypeInfoRReply msgData = null;
	try {
	    msgData = (NdmpMessageConfigGetBuTypeInfoRReply) msg.getMsgData();
	}
	catch(ClassCastException e)
	    {
		copyData.debugLog.println(20, e,
					  "Unexpected reply in "+
					  " response to "+
					  msg.msgClassName()+
					  " from "+
					  NdmpCopyCmdArgs.filer(filer));
		abort(e, "Initialization failed for "+
		      NdmpCopyCmdArgs.filer(filer));
	    }		
	if(msgData.checkEnv(name))
	    {
		copyData.debugLog.
		    println(50, 
			    "Env variable "+
			    name+
			    " supported on "+
			    NdmpCopyCmdArgs.filer(filer));
		return true;
	    }
	copyData.debugLog.
	    println(50, 
		    "Env variable "+
		    name+
		    " NOT supported on "+
		    NdmpCopyCmdArgs.filer(filer));
	return false;
    }//envSupported

    /**
     * Builds DMP_NAME from both paths and both filerIP values, and stores the MD5 of the same
     * string as copyData.dumpName. The same source and destination pair therefore always yields
     * the same key. Only filerInfo[1].pathName is searched for a snapshot component, because tname
     * still ends in "/" here.
     */
    public void addDumpName()
	throws NdmpFatalException {
	NdmpFilerInfo filerInfo = copyData.cmdArgs.filerInfo[0];
	
	String tname = new String(filerInfo.pathName);
	if(!tname.endsWith("/"))
	    {
		tname += "/";
	    }
	if(tname.length() > 1024)
	    tname = tname.substring(0, 1024);
	String tname1 = new String(filerInfo.filerIP);
	if(tname1.length() > 64)
	    tname1 = tname1.substring(0, 64);
	filerInfo = copyData.cmdArgs.filerInfo[1];
	tname += filerInfo.pathName;
	int idx;
	// drop the "/.snapshot/<name>" component from the path
	if(-1 != (idx = tname.indexOf("/.snapshot")))
	    {
		// The snapshot directory name after "/.snapshot" is removed too.
		// "/vol/a//vol/b/.snapshot/s1/x" becomes "/vol/a//vol/b/x", and
		// "/vol/a//vol/b/.snapshot/s1" becomes "/vol/a//vol/b". With nothing after "/.snapshot",
		// the path is left as it is.
		int idx2 = tname.indexOf('/', idx+1);
		if(-1 != idx2)
		    {
			idx2 = tname.indexOf('/', idx2+1);
			if(-1 != idx2)
			    {
				tname = tname.substring(0, idx)+
				    tname.substring(idx2);
			    }
			else
			    {
				tname = tname.substring(0, idx);
			    }
		    }
	    }	    
	if(!tname.endsWith("/"))
	    {
		tname += "/";
	    }
	if(tname.length() > 2048)
	    tname = tname.substring(0, 2048);
	// Host part of the name. tname1 is the source filerIP capped at 64 characters; the destination
	// filerIP is appended and the total is capped at 128. With filerIPs "s" and "d" this gives
	// "sd".
	String dname = tname1+filerInfo.filerIP;
	if(dname.length() > 128)
	    dname = dname.substring(0, 128);
	//ok we have the final name in tname. put it in the env structure
	//as DMP_NAME
	tname += dname;
	
	String dmpName = "ndmpcopy:"+tname;
	copyData.cmdArgs.envVar.put("DMP_NAME", dmpName);
	//also add an UPDATE env variable

	copyData.cmdArgs.envVar.put("UPDATE", "Y");
	    

	//compute md5 of the name as the dump name
	byte[] buf = tname.getBytes();
	// The hash covers tname after dname is appended, but not the "ndmpcopy:" prefix put into
	// DMP_NAME. getBytes() uses the default charset.
	MD5 md5 = new MD5();
	byte[] digest = md5.digest(buf, 0, buf.length);
	copyData.dumpName = digest;
	copyData.debugLog.println(50, "Hash key: "+tname);
	copyData.debugLog.println(50, 
				  "Added env var DMP_NAME");
	copyData.debugLog.println(50, 
				  "Added env var UPDATE");
    }//addDumpName
    
    public void addExcludeFiles()
	throws NdmpFatalException {
    }//addExcludeFiles
    
    /** This one just sends a message with the given id. It creates the
     * message with a null body, and proceeds from there on.
     */
    public NdmpMessage sendMessage(int filer, int msgID)
	throws NdmpFatalException
	{
	    NdmpMessage msg = null;
	    msg = createMessage(filer, msgID);
	    return sendMessage(filer, msg, msgID);
	}//sendMessage

    /** This method checks, without waiting, whether a NOTIFY_CONNECT with
     * reason code shutdown has been received from the given filer. Any
     * other message received here is unexpected.
     * 
     * @param filer
     * 		The filer from which the notify has been received
     * @return
     * 		True if there was a notify that caused a shutdown and false
     * 		otherwise.
     */
    public boolean rcvNotifyShutdown(int filer)
    {
    	// A queued message that is not a shutdown notify is taken off the queue here and dropped
    	// after logging, so it never reaches the caller waiting for a reply.
    	NdmpMessage msg = 
    		 copyData.msgQueue.getNoSleep(filer);
		    if (null != msg) {			
			msg.writeLog(copyData.debugLog);
			if(notifyShutdown(msg))
			{
				return true;
			}
			else
			{
				copyData.debugLog.
				println(20,
					"No message expected, but received "+
					msg.msgClassName()+
					" from "+
					NdmpCopyCmdArgs.filer(filer));
				return false;
			}				
		    }
		    else
		    {
		    	return false;
		    }			    
    }//rcvNotifyShutdown
	
	/** This method checks if the given message is a notify for a shutdown
	 * from the connection.
	 * 
	 * @param msg
	 * 		The message that needs to be checked
	 * @return
	 *     Return true if the given message is a NOTIFY_CONNECT with
	 *     reason code shutdown and false otherwise.
	 */
	public boolean notifyShutdown(NdmpMessage msg)
	{
	    boolean retval = false;
	    NdmpMessageNotifyConnectedRequest msgData = null;		    

	    try
	    {
		msgData = (NdmpMessageNotifyConnectedRequest) msg.getMsgData();
		if(msgData.reasoncode == 
		   1)
		{
			retval = true;
		}
	    }
	    catch(ClassCastException e)
	    {
	    	retval = false;
	    }		    

	    return retval;
	}//notifyShutdown
    
    /** This method creates a new request message with the given id and
     * a null body for the given filer. */
    public NdmpMessage createMessage(int filer, int msgID)
	throws NdmpFatalException {
	    NdmpMessage msg = null;

	    msg = copyData.filerData[filer].msgFactory.
		createRequestMessage(msgID, null, null);
	    if (null == msg) {
		copyData.debugLog.
		    println(20, 
			    "Failed to create message "+
			    msgID+
			    " for "+
			    NdmpCopyCmdArgs.filer(filer));
		abort(null);
	    }
	    return msg;
	}//createMessage
    
    /**
     * Writes the request and then blocks on this filer's queue until a reply arrives. Log messages
     * (1539) that arrive first are printed and skipped. It returns null on a header or body error.
     * It throws on I/O failure, timeout, a shutdown notify, or a reply whose method differs from
     * msgID.
     */
    public NdmpMessage sendMessage(int filer, NdmpMessage msg, int msgID) 
	throws NdmpFatalException {
	
	    //check first for an unexpected notify_connect with reason
	    //shutdown, sent if the server decided to shut down the 
	    //connection.
    	
    	if(rcvNotifyShutdown(filer))
	    {
		abort("Connection shutdown by "+
		      NdmpCopyCmdArgs.filer(filer)+
		      " "+copyData.cmdArgs.filerInfo[filer].filerName);
	    }

	    try {
		msg.write(copyData.filerData[filer].output);
	    }
	    catch(IOException e) {
		copyData.debugLog.
		    println(20,"I/O error writing request "+
			    msg.msgClassName()+
			    " to "+
			    NdmpCopyCmdArgs.filer(filer));
		abort(e, "I/O error on socket to "+
		      NdmpCopyCmdArgs.filer(filer));
	    }
	    msg.writeLog(copyData.debugLog);
	    NdmpMessage rmsg = null;

	    //now we want to receive messages until we receive the response,
	    //printing any log messages received in the meantime.

	    try {
		while(true)
		{
			rmsg = copyData.msgQueue.get(filer);
			if(rmsg.isMethod(NdmpCons.NDMP_LOG_MESSAGE))
			{
				// log message to stderr or stdout
				NdmpMessageLogMessageRequest msgD = null;
				try {
					msgD = (NdmpMessageLogMessageRequest) rmsg.getMsgData();
				}
				catch(ClassCastException e)
				{
					copyData.debugLog.
			    			println(50,e,
							  "Unexpected format "+
							  " for "+
							  msg.msgClassName()+
							  " from "+
							  NdmpCopyCmdArgs.filer(filer));
					msgD = null;
				}	  
				if (null != msgD)
				{  
					println(msg, msgD.entry, filer);
				}					
			}
			else
			{
				break;
			}			    
		}
	    }
	    catch(NdmpTimeOutException e)
	    {
	    	abort(e, 
	    	    "Timed out waiting for response from "+
	    	    NdmpCopyCmdArgs.filer(filer));
	    }		    
	    if (null == rmsg) {
		copyData.debugLog.println(20,"Null message "+
					  "from "+
					  NdmpCopyCmdArgs.filer(filer)+
					  " in response to "+
					  msg.msgClassName());
		abort(null);
	    }
	    rmsg.writeLog(copyData.debugLog);	    
	    NdmpMessageDataReply msgData = null;
	    // The reply is accepted only when isHeaderError() is true. When it is false, a header
	    // error is logged and null is returned instead of aborting, and the caller decides what to
	    // do.
	    if(rmsg.isHeaderError()) {
		if (rmsg.isMethod(msgID)) {
		    try {
			msgData = (NdmpMessageDataReply) rmsg.getMsgData();
		    }
		    catch(ClassCastException e)
			{
			    copyData.debugLog.
				println(20, e,
					"Unexpected reply in "+
					" response to "+
					msg.msgClassName()+
					" from "+
					NdmpCopyCmdArgs.filer(filer));
			    abort(null);
			}
		    // The body is taken as good when isError(0) is true. Otherwise the error is logged and
		    // null is returned, which every caller here turns into an abort.
		    if (!msgData.isError(0)) {
			copyData.debugLog.
			    println(20, "Body error "+
				    msgData.msgBodyError()+
				    " in reply message "+
				    rmsg.msgClassName()+
				    " from "+
				    NdmpCopyCmdArgs.filer(filer));
			rmsg = null;
		    }
		}//rmsg.isMethod(msgID)
		else
		{
			// check again if this was a notify message instead of 
			// a proper response and if it now indicates that this 
			// was the error that caused the notify then get out.
			if(notifyShutdown(rmsg))
			{
			    abort("Connection shutdown by "+
				  NdmpCopyCmdArgs.filer(filer)+
				  " "+copyData.cmdArgs.filerInfo[filer].filerName);
			}				
			// Message received of different type
			copyData.debugLog.
			    println(20, 
				    "Received "+
				    "message "+
				    rmsg.msgClassName()+" instead of "+
				    msg.msgClassName()+" from "+
				    NdmpCopyCmdArgs.filer(filer));
			abort(null);			    			
		}
	    }//rmsg.isHeaderError
	    else {
		copyData.debugLog.println(20,
					  "Header error "+
					  rmsg.msgError()+
					  " in reply message "+
					  rmsg.msgClassName()+
					  " from "+
					  NdmpCopyCmdArgs.filer(filer));
		rmsg = null;
	    }
	    return rmsg;
	}//sendMessage

    /**
     * No reply is read here. A reply sent later lands on the queue and, during processMessages, is
     * handled by the main loop.
     */
    public void sendMessageNoWait(int filer, int msgID)
    throws NdmpFatalException
    {
	    NdmpMessage msg = null;	    

	    msg = createMessage(filer, msgID);

	    try
	    {
		msg.write(copyData.filerData[filer].output);
	    }
	    catch(IOException e) 
	    {
		abort(e, "I/O error on socket to "+
		      NdmpCopyCmdArgs.filer(filer));
	    }
	    msg.writeLog(copyData.debugLog);
    }//sendMessageNoWait

    /** This method starts the backup on the given filer (source). It creates
     * the DATA_START_BACKUP message with "dump" as type and the environment
     * variables gathered from the command-line and sends it to the filer.
     */
    public void startDump(int filer)
	throws NdmpFatalException
	{
	    NdmpMessage msg = null, rmsg = null;
	    
	    Class[] argT = {String.class, Properties.class};
	    Object[] arg = {"dump", copyData.cmdArgs.envVar};
	    msg = copyData.filerData[filer].msgFactory.
		createRequestMessage(NdmpCons.NDMP_DATA_START_BACKUP,
				     argT, arg);
	    if (null == msg) {
		copyData.debugLog.
		    println(20, 
			    "Failed to create a DATA_START_BACKUP "+
			    "message for "+
			    NdmpCopyCmdArgs.filer(filer));
		abort(null);
	    }
	    rmsg = sendMessage(filer, msg, NdmpCons.NDMP_DATA_START_BACKUP);
	    if (null == rmsg) {
		abort("Failed to start dump on "+
		      NdmpCopyCmdArgs.filer(filer));
	    }
	}//startDump
    
    public void startRestore(int filer)
	throws NdmpFatalException
	{
	    NdmpMessage msg = null, rmsg = null;
	    // restore everything from "/" into the destination path
	    NdmpFileInfo[] finfo = new NdmpFileInfo[1];
	    // A single entry restores everything under "/" in the dump into the destination pathName
	    // followed by "/".
	    finfo[0] = new NdmpFileInfo();
	    finfo[0].originalFilename = "/";
	    finfo[0].destinationPath = 
		copyData.cmdArgs.filerInfo[filer].pathName+"/";
	    finfo[0].otherFilename = "";finfo[0].newFilename = "";
	    finfo[0].fhInfo= 0; finfo[0].node = 0;
	    Class[] argT = {Properties.class, NdmpFileInfo[].class, String.class};
	    Object[] arg = {copyData.cmdArgs.envVar, finfo, "dump"};
	    msg = copyData.filerData[filer].msgFactory.
		createRequestMessage(NdmpCons.NDMP_DATA_START_RECOVER,
				     argT, arg);	    
	    if (null == msg) {
		copyData.debugLog.
		    println(20, 
			    "Failed to create a DATA_START_RECOVER "+
			    "message for "+
			    NdmpCopyCmdArgs.filer(filer));
		abort(null);
	    }
	    rmsg = sendMessage(filer, msg, NdmpCons.NDMP_DATA_START_RECOVER);
	    if (null == rmsg) {
		abort("Failed to start restore on "+
		      NdmpCopyCmdArgs.filer(filer));
	    }	    
	}//startRestore

    /** This method blocks on the queue of inbound messages from source 
     * and destination. It processes them until both of them respond with 
     * halt or an error occurs.
     */
    public void processMessages() 
	throws NdmpFatalException
	{
	    NdmpMessage msg = null, rmsg = null;	
	    NdmpMessageDataReply msgData = null;
	    NdmpMessageQueueOut msgQueue = copyData.msgQueue;   
	    QueueNode msgQ = null;
	    boolean srcHalt = false;
	    boolean dstHalt = false;
	    boolean copyFailed = false;
	    boolean srcAborted = false;
	    boolean dstAborted = false;
	    int filer = -1;
	    long starttime = System.currentTimeMillis();
    	copyData.debugLog.println(50,
    								"Transfer started");
	    copyData.debugLog.println(50,
     					"Now waiting for source and " +
     					" destination to finish.");	    
	    while(!(srcHalt && dstHalt))
	    {	
		// Once one side has halted, only the other side's queue is read, so that side's timeout
		// alone ends the wait. While neither has halted, the shared queue serves both, and
		// readerID says which filer sent the message.
		if(srcHalt || dstHalt) {
    		if(srcHalt)
    		{
    			filer = 1;
    		}
    		else
    		{
    			filer = 0;
    		} 
			try {
			    msg = msgQueue.get(filer);
			}
			catch(NdmpTimeOutException e)
			{
			    copyData.debugLog.println(20,
			                              e,
			                              "Inactivity time out "+
						      "on connection to "+
						      NdmpCopyCmdArgs.filer(filer));
			    break;
			}
		}
		else 
		{
			try {
			    msgQ = msgQueue.get();
			}
			catch(NdmpTimeOutException e)
			{
			    copyData.debugLog.println(20,
			                              e,
			                              "Inactivity timeout "+
						      "on both "+
						      "control connections");
			    break;
			}
			if(null == msgQ) {
			    copyData.debugLog.
				println(20,
					"Received a null message from queue");		    
			    break;
			}
			filer = msgQ.readerID;
			msg = msgQ.getMsg();
		}
		if(null == msg) {
		    copyData.debugLog.
			println(20,
				"Received a null message from queue");		    
		    break;
		}
		msg.writeLog(copyData.debugLog);
		if (msg.isMethod(NdmpCons.NDMP_DATA_ABORT)) 
		{
		    NdmpMessageDataReply rMsgData = 
			(NdmpMessageDataReply) msg.getMsgData();
		    if (0 != 
			rMsgData.errorcode)
		    {
			copyData.debugLog.
			    println(20, 
				    "Attempt to abort "+
				    " operation unsuccessful for "+
				    NdmpCopyCmdArgs.filer(filer));
		    }
		    else
		    {
				copyData.debugLog.
				    println(50, 
					    "Attempt to abort "+
					    " operation successful for "+
					    NdmpCopyCmdArgs.filer(filer));
		    	// Only a successful abort reply marks that side halted. A failed abort leaves the
		    	// loop waiting on it.
		    	if(0 == filer)
		    	    {
		    	        srcHalt = true;		    
		    	    }
		    	else
		    	    {
		    	    dstHalt = true;
		    	    }	
		    }
		}
		else if (msg.isMethod(NdmpCons.NDMP_NOTIFY_DATA_HALTED)) 
		{
		    NdmpMessageNotifyDataHaltedRequest rMsgData = 
			(NdmpMessageNotifyDataHaltedRequest) msg.getMsgData();
		    // Reason code 1 is reported as success. Any other code marks the whole copy failed,
		    // but that side still counts as halted.
		    if (1 != 
			rMsgData.reasoncode)
		    {
			copyFailed = true;
			println(msg, NdmpCopyCmdArgs.filerType(filer)+" failed", 
				filer);
		    }
		    else
		    {
			println(msg, NdmpCopyCmdArgs.filerType(filer)+" successful", 
				filer);						
		    }
		    if(0 == filer)
		    {
		        srcHalt = true;		    
		    }
		    else
		    {
		    	dstHalt = true;
		    }				
		}//data halted
		else if (msg.isMethod(NdmpCons.NDMP_NOTIFY_CONNECTED)) 
		{
		    NdmpMessageNotifyConnectedRequest rMsgData = 
			(NdmpMessageNotifyConnectedRequest) msg.getMsgData();
		    // A connect notify with reason code 1 ends that side and fails the copy. Other reason
		    // codes are logged only.
		    if (1 == 
			rMsgData.reasoncode)
		    {
			copyFailed = true;
			println(msg, "Ndmp server shutting down connection", 
				filer);
			if(0 == filer)
			{
				srcHalt = true;				
			}
			else
			{
				dstHalt = true;
			}
		    }
		}//notify connected
		else if(msg.isMethod(NdmpCons.NDMP_LOG_MESSAGE))
		{
			NdmpMessageLogMessageRequest msgD = null;
			try {
				msgD = (NdmpMessageLogMessageRequest) msg.getMsgData();
			}
			catch(ClassCastException e)
			{
				copyData.debugLog.
		    			println(50,e,
						  "Unexpected format "+
						  " for "+
						  msg.msgClassName()+
						  " from "+
						  NdmpCopyCmdArgs.filer(filer));
				msgD = null;
			}	  
			if (null != msgD)
			{  
				println(msg, msgD.entry, filer);
			}					
		}//log message
		else if (!msg.isMethod(NdmpCons.NDMP_NOTIFY_DATA_READ))
		{
			//log file messages are ignored
		    copyData.debugLog.
			println(50,
				"Unexpected message "+
				msg.msgClassName()+
				" from "+
				NdmpCopyCmdArgs.filer(filer));
		}
		
		// After a failure, the side still running gets one abort (1027). The srcAborted and
		// dstAborted flags keep it from being sent again on later passes of the loop.
		if(copyFailed) {
		    if(srcHalt && !dstHalt)
		    {
		    	if (!dstAborted)
		    	{
		    	    dstAborted = true;
		    	    sendMessageNoWait(1,
		    			      	  NdmpCons.NDMP_DATA_ABORT);
		    	}
		    	else
		    	{
		    	    //abort message sent already
		    	}
		    }
		    else if(dstHalt && !srcHalt)
		    {
		    	if (!srcAborted)
		    	{
		    	    srcAborted = true;
		    	    sendMessageNoWait(0,
		    			      	  NdmpCons.NDMP_DATA_ABORT);
		    	}
		    	else
		    	{
		    	    //abort message sent already
		    	}
		    }
		}//copyFailed
	    }//!(srcHalt&&dstHalt)
	    
	    // A timeout or null message breaks out with at least one side not halted, which is treated
	    // as failure just like copyFailed. Connections are closed and readers idled before abort
	    // throws.
	    if (!(srcHalt&&dstHalt) || copyFailed)
	    {
		    shutdownCopyOp();
		    inactivateMessageReader(0);
		    inactivateMessageReader(1);	
		    abort("Transfer failed");
	    }				
	    else
	    {
		// The end time is taken before the connections are closed, so shutdown time is not in the
		// reported duration.
		long endtime = System.currentTimeMillis();
		shutdownCopyOp();
		inactivateMessageReader(0);
		inactivateMessageReader(1);	
		copyData.out.println("Ndmpcopy: "+
				     "Transfer successful [ "+
				     timetaken(endtime-starttime)+
				     " ]");
		copyData.debugLog.
		    println(20, 
			    "Transfer successful");
	    }	    	    	    
	    return;

	}//processMessages 

    public void inactivateMessageReader(int filer)
    {
    	try
    	{
	    if (null != copyData.filerData[filer].msgReader)
	    {
    	    	copyData.filerData[filer].msgReader.idleThread();
	    }
    	}
    	catch(NullPointerException npex)
    	{
    		//ignore. This can only occur in abnormal conditions.
    	}
    }
    
    public void shutdownCopyOp()
    {
    	// Runs at most once per object. Later calls return at once, so CONNECT_CLOSE is never sent
    	// twice.
    	if(alreadyshutdown)
    	{
    		return;
    	}
    	alreadyshutdown = true;
    	try
    	{
        	// A failure to reach the source is only logged, so the destination still gets its
        	// CONNECT_CLOSE.
        	sendMessageNoWait(0,NdmpCons.NDMP_CONNECT_CLOSE);
    	}
    	catch(NdmpFatalException e)
    	{
    	    copyData.debugLog.
                		    println(40,
    		    				"Failed to send CONNECT_CLOSE to source");
    	}
    	try
    	{
                	sendMessageNoWait(1,
   	    			NdmpCons.NDMP_CONNECT_CLOSE);
    	}
    	catch(NdmpFatalException e)
    	{
    	    copyData.debugLog.
                		    println(40,
    		    				"Failed to send CONNECT_CLOSE to destination");
    	}
    }
    
    public void println(NdmpMessage msg, String msgString, 
			int filer)
    {
	// Null or empty strings print nothing.
	if(null == msgString || msgString.length() < 1)
	{
		return;
	}
    	copyData.out.println("Ndmpcopy: "+
    						 copyData.cmdArgs.filerInfo[filer].filerName+
    						 ": "+msg.msgInterfaceName()+": "+
    						 msgString);	

    }
    
    public void println(String msgString, int filer)
    {
	if(null == msgString || msgString.length() < 1)
	{
		return;
	}
    	copyData.out.println("Ndmpcopy: "+
    						 copyData.cmdArgs.filerInfo[filer].filerName+
    						 ": "+
    						 NdmpCopyCmdArgs.filerType(filer)+
    						 ": "+
    						 msgString);	

    }
    
    
    /**
     * Always throws. Callers rely on this, so code after an abort call never runs on that path.
     */
    public void abort(String errMsg) 
	throws NdmpFatalException 
	{
	    if(null == errMsg)
	    	{
	    	    errMsg = "Fatal error";
	    	}
	    copyData.debugLog.println(20, errMsg);
	    throw new NdmpFatalException(errMsg);
	}//abort

    /**
     * A non-null err replaces the exception's message. When both are null the text is "Fatal
     * error".
     */
    public void abort(Exception exception, String err) 
	throws NdmpFatalException 
	{
	    String errMsg = null;
	    if(null != exception)
	    {
		errMsg = exception.getMessage();
	    }
	    if(null != err)
	    {
		errMsg = err;
	    }
	    if(null == errMsg)
	    	{
	    	    errMsg = "Fatal error";
	    	}
	    copyData.debugLog.println(20, exception, errMsg);
	    throw new NdmpFatalException(errMsg);
	}//abort    
    
    /**
     * Whole units only, and zero units are left out. 90061000 ms gives "1 days 1 hours 1 minutes 1
     * seconds", 60000 ms gives "1 minutes ", and anything under 1000 ms gives an empty string.
     */
    public String timetaken(long timeinmillis)
    {
    	StringBuffer timetaken = new StringBuffer();
    	long timeinseconds = timeinmillis/1000;    	
    	int numdays = (int) timeinseconds/(24*3600);    			
    	timeinseconds = timeinseconds%(24*3600);    	
    	int numhours = (int) timeinseconds/3600;
    	timeinseconds = timeinseconds%3600;    	
    	int numminutes = (int) timeinseconds/60;
    	int numseconds = (int) timeinseconds%60;
    	
    	if(numdays > 0)
    	{
    	    timetaken = timetaken.append(numdays+" days ");
    	}
    	if(numhours > 0)
    	{
    		timetaken = timetaken.append(numhours+" hours ");
    	}
    	if(numminutes > 0)
    	{
    		timetaken = timetaken.append(numminutes+" minutes ");
    	}	
    	if(numseconds > 0)
    	{
    		timetaken = timetaken.append(numseconds+" seconds");
    	}	    
    	return timetaken.toString();
    }
    
}//NdmpCopyOperation
