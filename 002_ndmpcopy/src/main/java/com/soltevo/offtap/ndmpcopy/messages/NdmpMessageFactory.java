/*
 * Builds NDMP message headers and their bodies, choosing each body class by reflection from the
 * method number and message type. Requests take the next value of a per-factory sequence counter,
 * while replies copy method, error and the answered message's sequence. Body classes are looked up
 * first in versioned subpackages, from the factory's version down to 4, then in the base package,
 * and for replies finally in the generic NdmpMessageDataReply. createMessageFactory swaps in a
 * versioned subclass when one exists and carries the counter across, so numbering continues after
 * the switch.
 */
package com.soltevo.offtap.ndmpcopy.messages;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.connect.NdmpMessageConnectOpenRequest;
import com.soltevo.offtap.ndmpcopy.util.NdmpCons;

public  class NdmpMessageFactory {
	/**
	 * Receives the level-20 internal-error line written when a body class is found but cannot be
	 * instantiated.
	 */
	protected  NdmpDebugLog debugLog = null;
	/**
	 * Upper bound of the versioned class search; with version 3 or less no vN subpackage is tried
	 * at all.
	 */
	protected int version;
	/**
	 * Last sequence number handed out; 0 means none yet, so the first request gets 1.
	 */
	protected int sequence =0;

	static public final int BaseFactVersion = 3;
	
	/*constructor taking over the sequence of an existing factory*/
	
	public NdmpMessageFactory(NdmpMessageFactory msgFactory, int version, NdmpDebugLog log){
			this.version = version;
			// Copies the counter so the new factory continues numbering where the old one stopped.
			sequence = msgFactory.sequence;
                        debugLog=log;
	}
	
	/* constructor for the base version factory*/
	protected NdmpMessageFactory(NdmpDebugLog log){
		version = BaseFactVersion;
                debugLog=log;
	}
        
	/**
	 * For create first connectopen message
	 * @return
	 */
	public NdmpMessage createConnectOpenMsg(short version){
		NdmpMessageData msgData = new NdmpMessageConnectOpenRequest(version);
		// Request header: type 0, reply sequence 0 and a freshly advanced sequence number.
		return new NdmpMessage(NdmpCons.NDMP_CONNECT_OPEN,
				getNextSequence(), 0, msgData, 0);
	}
	
        
	public NdmpMessage createConnectOpenMsg(NdmpMessage msg){
		// The copying constructor sets msgtype 1, takes method and error from msg and sets
		// replysequence to msg's sequence; this header's own sequence stays 0 and the counter is
		// not advanced.
		return new NdmpMessage(msg, new NdmpMessageDataReply());
	}
	
	
	
	
	static public  NdmpMessageFactory createMsgFactory(NdmpDebugLog log)
	{
		return new NdmpMessageFactory(log);
	}
	
	/**
	 * Create a message factory for a higher version
	 * @param version
	 * @return
	 */
	static public NdmpMessageFactory createMessageFactory(int version,
						NdmpMessageFactory msgFactory)
	{
		String classname = "NdmpMessageFactory";
		Class fact = null;
		
		// Searches downward from the requested version but never reaches 3; for example, version 5
		// tries v5.NdmpMessageFactoryV5, then v4.NdmpMessageFactoryV4, and stops at the first
		// class found.
		for(int i= version;  (i > BaseFactVersion) && (null == fact); i--)
		{
			try
			{
                            fact = Class.forName(NdmpMessageFactory.class.getPackage().getName()+ 
						"." + "v"+i+"." + classname+"V" + i);
			}
			catch (ClassNotFoundException e)
			{
                            fact = null;
			}
		}

                // With no versioned class, the same factory is reused with its version raised, so
                // later body lookups search the higher vN packages.
                if(null == fact){
			msgFactory.version = version;
			return msgFactory;
		}

		// The versioned class needs a public constructor taking (NdmpMessageFactory, int); the old
		// factory is passed to it so its sequence can be carried over.
		Class[] argsType = { NdmpMessageFactory.class, int.class};
		Object[] args = {msgFactory,new Integer(version)};
        NdmpMessageFactory newmsgFact;
		try
		{
			java.lang.reflect.Constructor msgFactConst = fact.getConstructor(argsType);
			if (null == msgFactConst){
				return msgFactory;
			}
                        newmsgFact  = (NdmpMessageFactory)
                                        msgFactConst.newInstance(args);
                } catch(Exception e){
                        // On any reflection failure the old factory is kept, and on this path its
                        // version is left unchanged.
                        System.out.println ("Ndmpcopy: Warning Cant Instantiate  Java Class"+ e.getMessage());
                        newmsgFact = null;
                        return msgFactory;
                }

		return newmsgFact;
	}
	
	public NdmpMessage createMessage(NdmpMessage msg){
		// Reply header with no body; write then emits only the six header words.
		return new NdmpMessage(msg, null);
	}
	
	/*This method create a new NDMP Message Object according to the parameters*/
	public NdmpMessage createRequestMessage(int method, Class[] argsType, Object[] args){
		// Type 0 selects request body classes; when none resolves, msgData is null and the header
		// goes out without a body.
		NdmpMessageData msgData = createMessageData(method, argsType, args, 0);
		
		return new NdmpMessage(
				method, getNextSequence(), 0, msgData, 0);
	}
	
	public NdmpMessage createReplyMessage(
			NdmpMessage msg, Class[] argsType, Object[] args)
	{
		// The package comes from the request's interface name and the class name gets the reply
		// suffix; msgtype 1 lets the generic reply class serve as the fallback.
		Class dataClass = 
			createMessageDataClass(this.getClass().getPackage().getName() + "." +
					msg.msgInterfaceName().toLowerCase() +
							".", msg.msgClassName() + NdmpCons.msgClassTypeName(1), 1);
			
		NdmpMessageData msgData = createMessageData(dataClass, argsType, args);
		
		return new NdmpMessage(msg, msgData);
	}
	
    public NdmpMessageData createMessageData(int method, int msgtype)
    {
        // Null argument arrays select the public no-arg constructor, and read() then fills the
        // body from the stream.
        Class dataClass = createMessageDataClass(method, msgtype);
        return createMessageData(dataClass, null, null);
    }

	/*This method create a new NDMP Message Data Object according to 
	 * the parameters*/
	public NdmpMessageData createMessageData(int method, Class argsType[], 
													Object args[], int msgtype){

		Class dataClass = createMessageDataClass(method, msgtype);
		
		return createMessageData(dataClass, argsType, args);
	}

	protected NdmpMessageData createMessageData(Class dataClass,
			Class[] argsType, Object[] args) {
		NdmpMessageData msgData;
		
		if (null != dataClass){
			try {
				// getConstructor needs an exact public signature match. A mismatch, or an
				// exception thrown inside the constructor, lands in the catch and yields null,
				// which NdmpMessage.read turns into a NullPointerException.
				java.lang.reflect.Constructor msgDataCons = dataClass.getConstructor(argsType);
				msgData = (NdmpMessageData)
						msgDataCons.newInstance(args);
                               
				
			} catch(Exception e) {
				debugLog.println(20, "Ndmpcopy: Internal error" + e.getMessage());
				msgData = null;
			}
		}
		else{
			msgData = null;
		}
		return msgData;
	}
	
	public NdmpMessage createLogMsg(int method, Class[] argsType, Object[] args)
	{
		NdmpMessageData msgData = createMessageData(method, argsType, args, 0);
		
		// Uses the current counter without advancing it, so this message carries the number of the
		// last request built.
		return new NdmpMessage(method, sequence, 0, msgData, 0);
	}
	/**
	 *return the next sequence no
	 * @return
	 */
	protected int getNextSequence(){
		// Pre-increment: with the counter at 0 the first call returns 1.
		return ++sequence;
	}
	
	protected String createMessageDataPackageName(int method)
	{
		// The trailing dot lets the result be joined directly with a class name or a vN
		// subpackage.
		return this.getClass().getPackage().getName() + "." +
							NdmpCons.msgInterfaceName(method).toLowerCase() + ".";
	}

	
	protected String createMessageDataName(int method, int msgtype)
	{
		return NdmpCons.msgClassName(method, msgtype);
	}
	
	protected Class createMessageDataClass(int method, int msgtype)
    {
        String msgDataName = createMessageDataName(method, msgtype);
        String msgDataPackageName = createMessageDataPackageName(method);
	
        return createMessageDataClass(msgDataPackageName, msgDataName, msgtype);
    }

    
    protected Class createMessageDataClass(String msgDataPackageName, String msgDataName, int msgtype)
    {
	Class dataClass = null;
    	
    	// With version 4 and a package p ending in a dot, this tries p + "v4." + name + "V4"
    	// before the unversioned p + name.
    	for(int i = version; (i > BaseFactVersion) && (null == dataClass) ; i--)
    	{
    	    try
    	    {
                dataClass = Class.forName(msgDataPackageName+
			"v"+i+"." + msgDataName+"V" + i);
    	    }
    	    catch (ClassNotFoundException e)
    	    {
                dataClass = null;
    	    }
    	}
    	if (null != dataClass)
    	{
    	    return dataClass;
    	}
    	
    	/*The base ndmp model version */
	try
	{
            dataClass = Class.forName(msgDataPackageName + msgDataName);
	}
	catch (ClassNotFoundException e)
	{
            dataClass = null;
	}
	if (null != dataClass)
	{
            return dataClass;
	}
	
	/*The generic reply messge */
	
	switch (msgtype)
	{
	    case 0:
                dataClass = null;
                break;
	    case 1:
                try
                {			
                    // Resolved against the package of the factory's runtime class.
                    dataClass = Class.forName(getClass().getPackage().getName() +
                        ".NdmpMessageDataReply");
                }
                catch(Exception ee)
                {
                    dataClass = null;
                }
                break;
	}
	
	return dataClass;
    }

}
