package com.soltevo.offtap.ndmpcopy.messages.log;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageDataReply;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

/**
 * An encapsulation of the information associated with a NDMP LOG FILE message
 * reply.
 * 
 */
public class NdmpMessageLogFilesRReply extends NdmpMessageDataReply
{
    /** The name of the file. */
    public String name;

    /** Set message data from the input stream */
    public void read(NdmpInput x) throws IOException
    {
    	// The name is read before the parent's fields, so it comes before them on the stream.
    	name = x.getString();
    	super.read(x);
    }
    
    /** Write message data to the output stream */
    public void write(NdmpOutput x) throws IOException
    {
    	//Does nothing
    }
    
    /**Write the message data to the supplied logging object */
    public void writeLog(NdmpDebugLog x)
    {
    	 // Logged at level 50, like the other messages here. errorcode is a field of the parent
    	 // class.
    	 x.println(50, 
    			 	"File Name: " + name + "\t"  +
    			 	" Error code: " + errorcode );   	
    }
}
