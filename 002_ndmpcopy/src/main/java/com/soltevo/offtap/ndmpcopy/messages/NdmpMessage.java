package com.soltevo.offtap.ndmpcopy.messages;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;
import com.soltevo.offtap.ndmpcopy.util.NdmpCons;

import java.io.IOException;
import java.util.Date;

/**
 *  Class representing a ndmp message header
 */
public class NdmpMessage{
    /**
     * The header fields go on the wire in this fixed order: sequence, timestamp, msgtype, method,
     * replysequence, error. read and write must keep that order.
     */
    protected int sequence; // ndmp message sequence no
    protected int timestamp; //timestamp of the message  
    protected int msgtype;   //flag indicating if this is a request msg or a reply msg 
    protected int method;
    protected int replysequence;    //sequence no of the original msg
    protected int error;
    protected NdmpMessageData msgData ;
    
    
    /**
     * Constructor
     */
    public NdmpMessage(){
        msgtype = 0;
        replysequence = 0;
        error = 0;
        msgData  = null;
    }
    
    public NdmpMessage(int method, int sequence, int replysequence, NdmpMessageData msgData, 
            int msgtype){
        this.msgtype = msgtype;
        this.method = method;
        this.sequence = sequence;
        this.replysequence = replysequence;
        error = 0;
        this.msgData = msgData;
    }
    
    /**
     * Constructor for a reply to the given message
     * @param msg
     * @param msgData
     */
    public NdmpMessage(NdmpMessage msg, NdmpMessageData msgData){
        // msgtype 1 marks a reply. replysequence takes the request's sequence so the peer can pair
        // the two. sequence is not set here and stays 0.
        msgtype = 1;
        
        method = msg.method;
        error = msg.error;
        replysequence = msg.sequence;
        this.msgData = msgData;
    }
    
    /**
     * Constructor
     * @param msg
     * @param msgFactory
     * @param argsType
     * @param args
     */
    public NdmpMessage(NdmpMessage msg, NdmpMessageFactory msgFactory, Class argsType[], 
            Object args[]){
        // Unlike the constructor above, this copies msg.replysequence rather than msg.sequence.
        // msgData is null if the factory finds no class for method and msgtype.
        msgtype = 1;
        
        method = msg.method;
        error = msg.error;
        replysequence = msg.replysequence;
        msgData = msgFactory.createMessageData(method, argsType, args, msgtype);
    }
    
    
    /**
     *read message from the input stream
     * @param input
     * @param msgFactory
     * @throws IOException
     */
    public void read(NdmpInput input, NdmpMessageFactory msgFactory) throws IOException{
        // These are read in the same order that write puts them out.
        sequence = input.getLong();
        timestamp = input.getLong();
        msgtype = input.getLong();
        method = input.getLong();
        replysequence = input.getLong();
        error = input.getLong();
        
        // The body class is chosen from method and msgtype. When none is found the read stops
        // here, before any body bytes are consumed.
        msgData = msgFactory.createMessageData(method, msgtype); 
        
        if(null == msgData){
        	throw new NullPointerException("msgData is null.");
        }
        
        msgData.read(input);
    }
    
     /**
     * write msg into the output stream
     * @param output
     * @throws IOException
     */
    public void write(NdmpOutput output) throws IOException{
    	// The timestamp is seconds since the epoch cut to an int, refreshed on every write. For
    	// example, getTime() 1,500,000 ms gives 1500.
    	Date now = new Date();
    	timestamp = new Long(now.getTime()/1000).intValue();
        // Locking output keeps another writer from interleaving its fields between markStartRec
        // and markEndRec.
        synchronized(output){
        	output.markStartRec();
            output.putLong(sequence);
            output.putLong(timestamp);
            output.putLong(msgtype);
            output.putLong(method);
            output.putLong(replysequence);
            output.putLong(error);
            // A null body is allowed and sends a header-only record.
            if (null != msgData){
                msgData.write(output);
            }
            output.markEndRec();
        }
    }
    
    /**
     * write msg into log file
     * @param debugLog
     */
    public void writeLog(NdmpDebugLog debugLog){
        // error is used as an index into ErrStrings when it lies within that array; otherwise its number is logged.
        debugLog.println(50, msgName()+" "+msgTypeName()+" : Message Header" + "\r\n"
                + "\tSequence: "+sequence+" , "
                + "ReplySequence: " + replysequence+ " , "
    	        + "Timestamp: "+timestamp+ "\r\n"
                + "\tMethod: "+method+" , "
                + "Msgtype: "+msgtype+ " , "
            	+ "Error: "+((error >= 0 && error < NdmpCons.ErrStrings.length)
            	        ? NdmpCons.ErrStrings[error] : String.valueOf(error)));
        
        if (null != msgData){
            msgData.writeLog(debugLog);
        }
    }
    
    /**
     * get the msgData
     * @return
     */
    public NdmpMessageData getMsgData(){
    	return msgData;
    }
    
    /**
     * get the msg error and it's string representation 
     * @return
     */
    public String msgError(){
    	return NdmpCons.msgError(error);
    }
    
    /**
     *get the method no and it's string representation 
     * @return
     */
    public String msgName(){
    	return NdmpCons.msgName(method, error);
    }
    
    /**
     * get the classname for this msg
     * @return
     */
    public String msgClassName(){
    	return NdmpCons.msgClassName(method);
    }
    
    /**
     * get the msgType
     * @return
     */
    public String msgTypeName(){
    	return NdmpCons.msgClassTypeName(msgtype);
    }
    
    /**
     * get the interface name for this message
     * @return
     */
    public String msgInterfaceName(){
    	return NdmpCons.msgInterfaceName(method);
    }
    
    /**
     * true if the header error is zero
     * @return
     */
    public boolean isHeaderError(){
    	return (0 == error);
    }
    
    /**
     * does the message have the given error?
     * @param err
     * @return
     */
    public boolean isHeaderError(int err){
    	return (err==error);
    }
    
    /**
     * test if message of certain type
     * @param methId
     * @return
     */
    public boolean isMethod(int methId){
    	return (methId==method);
    }
}
