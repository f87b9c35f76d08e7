package com.soltevo.offtap.ndmpcopy.messages.notify;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

/**
 * Body of a data-halted message: a reason code followed by its text.
 */
public class NdmpMessageNotifyDataHaltedRReply extends NdmpMessageData
{
	public int reasoncode;
    public String reasonString;
    
    /** Set message data from the input stream */
    public void read(NdmpInput x) throws IOException
    {
    	// The code must be read before the text. Swapping them misreads the stream.
    	reasoncode = x.getLong();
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
    	x.println(50, "Data Halt reason: " 
    								+ reasoncode + "\r\n" +
    									"\t Data Halt Text reason: " + reasonString );
    }
}
