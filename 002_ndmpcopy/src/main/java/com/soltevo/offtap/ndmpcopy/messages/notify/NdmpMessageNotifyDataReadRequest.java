package com.soltevo.offtap.ndmpcopy.messages.notify;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;
import com.soltevo.offtap.ndmpcopy.util.NdmpCons;

import java.io.IOException;

/**
 * Body of a data-read notice, logged with an offset and a length.
 */
public class NdmpMessageNotifyDataReadRequest extends NdmpMessageData
{
	public long offset;
	public long length ;
	
    
    /** Set message data from the input stream */
    public void read(NdmpInput x) throws IOException
    {
    	// Four int-sized reads: high and low halves of offset, then high and low halves of length.
    	offset = NdmpCons.toLong(x.getLong(), x.getLong());
		length = NdmpCons.toLong(x.getLong(), x.getLong());
    }
    
    /** Write message data to the output stream */
    public void write(NdmpOutput x) throws IOException
    {
    	//Does nothing
    }
    
    /**Write the message data to the supplied logging object */
    public void writeLog(NdmpDebugLog x)
    {
    	x.println(50, "Offset : " 
    								+ offset + "\r\n" +
    									"\t Length : " + length );
    }

}
