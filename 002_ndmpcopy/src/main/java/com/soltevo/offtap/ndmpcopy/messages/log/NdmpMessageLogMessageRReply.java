package com.soltevo.offtap.ndmpcopy.messages.log;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

/**
 * An encapsulation of the information associated with a NDMP LOG MESSSAGE
 * reply.
 * 
 */
public class NdmpMessageLogMessageRReply extends NdmpMessageData 
{
    /** The type of the message. */
    public int logType;

	/* Message ID */
	public int messageId;	
	
    /** The message text. */
    public String entry;
	
    /** Set message data from the input stream */
    public void read(NdmpInput x) throws IOException
    {
    	// The field order on the stream is type, message id, then text. Changing the order
    	// misreads every later field.
    	logType = x.getLong();
		messageId = x.getLong();
    	entry = x.getString();
    }
    
    /** Write message data to the output stream */
    public void write(NdmpOutput x) throws IOException
    {
    	//Does nothing
    }
    
    /**Write the message data to the supplied logging object */
    public void writeLog(NdmpDebugLog x)
    {
    	 // The type and id are logged as raw numbers, not names.
    	 x.println(50, 
    			 	"Log Message of type: " + logType + "\r\n" +
					"\t Message ID: " + messageId +
    			 	"\t Text Message: " + entry  );
    	
    }
}
