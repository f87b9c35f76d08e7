package com.soltevo.offtap.ndmpcopy.messages.notify;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

/**
 * Body of a notify-connected message: a reason code, a protocol version and a text reason, read in
 * that order.
 */
public class NdmpMessageNotifyConnectedRReply extends NdmpMessageData 
{
	public int reasoncode;
    public short version;
    public String reasonString;

    /** Set message data from the input stream */
    public void read(NdmpInput x) throws IOException
    {
    	reasoncode = x.getLong();
    	// The version is read as a short, between the int reason and the text.
    	version = x.getShort();
       	reasonString = x.getString();
    } 
    
    /** Write message data to the output stream */
    public void write(NdmpOutput x) throws IOException
    {
    	//Does nothing
    }
    
    /**Write the message data to the supplied logging object */
    public void writeLog(NdmpDebugLog x)
    {
    	x.println(50, "Notify connected reason: " 
    								+ reasoncode + "\r\n" +
    									"\t Protocol version : " + version);

    	x.println(50, "Notify connected, Text reason: " 
    								+ reasonString);

    }
}
