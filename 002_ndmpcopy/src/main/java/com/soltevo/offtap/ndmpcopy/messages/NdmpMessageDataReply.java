package com.soltevo.offtap.ndmpcopy.messages;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;
import com.soltevo.offtap.ndmpcopy.util.NdmpCons;

import java.io.IOException;
import java.io.OutputStream;

/**
 * This is a body carrying only an error code. The config replies extend it and call super.read
 * first, so errorcode always comes before their own fields.
 */
public class NdmpMessageDataReply extends NdmpMessageData {
    public int errorcode;

    /**
     * The no-arg constructor is needed for reflective creation, which passes null argument types.
     */
    public NdmpMessageDataReply(){}

    public NdmpMessageDataReply(int errorcode)
    {
        this.errorcode = errorcode;
    }
    /**
     * read message from stream
     * @param input
     * @throws IOException
     */
    public void read(NdmpInput input) throws IOException 
	{
        errorcode = input.getLong();
    }
	
    /**
     * write msg into a stream
     * @param outstr
     */
    public void write(NdmpOutput outstr) throws IOException{
    	outstr.putLong(errorcode);
    }
    /**
     * write msg into log file
     * @param debugLog
     */
	public void writeLog(NdmpDebugLog debugLog){
		debugLog.println(50, "Error code: "+errorcode);
	}
    
    
    /**
     * writes nothing
     * @throws IOException
     */
    public void println(OutputStream out) throws IOException
    {
        
    }
    
    
    /**
     * true if the error code is zero
     * @return
     */
    public boolean isError(){
    	return (0==errorcode);
    }
    /**
     * is it a error with errorcode 
     * @return
     */
    public boolean isError(int err){
    	return (errorcode == err);
    }
    
    /**
     * get the msg body error string
     * @return
     */
    public String msgBodyError(){
    	return NdmpCons.msgError(errorcode);	
    }
}
