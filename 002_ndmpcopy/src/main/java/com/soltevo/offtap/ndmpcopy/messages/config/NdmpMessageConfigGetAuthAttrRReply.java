/*
 * Decodes the reply that carries the server's authentication attributes: the inherited error code,
 * an auth type and, for type 2, a 64-byte challenge; it also logs them.
 */
package com.soltevo.offtap.ndmpcopy.messages.config;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageData;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageDataReply;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

public class NdmpMessageConfigGetAuthAttrRReply extends NdmpMessageDataReply{
    public  int authtype;
    public byte[] challenge;
    
    public NdmpMessageConfigGetAuthAttrRReply(){}
    
    public NdmpMessageConfigGetAuthAttrRReply(int auth, byte[] chal)
    {
    	authtype = auth;
    	challenge = chal;
    }

    public NdmpMessageConfigGetAuthAttrRReply(NdmpMessageData msg){
    	;
    }
    
    /**
     * read message from a stream
     * @param in
     * @throws IOException
     */
    public void read(NdmpInput in) throws IOException{
    	super.read(in);
    	 // Read after the error code so that the field order matches the stream.
    	 authtype = in.getLong();
    	 // Only type 2 carries a challenge; for other types nothing more is read and challenge
    	 // keeps its prior value.
    	 switch (authtype)
         {
             case 2:
             	challenge = in.getBytes(64);
             	break; 
         }
    
        
    }
    
    /**
     * write msg into output stream
     * @param out
     * @throws IOException
     */
    public void write(NdmpOutput out) throws IOException{
    }
    
    /**
     * write msg into log file
     * @param debugLog
     */
    public void writeLog(NdmpDebugLog debugLog){
    	
    	String challengeString = "Challenge : 64 bytes in 16 x 4 format: "+"\r\n" + " "+"\t";
    	int i = 0;
    	// Prints the challenge as 4 rows of 16 signed decimal byte values: the inner loop advances
    	// i by 16 per row and the outer loop stops once i reaches 64. Other auth types log just
    	// the heading.
    	while(i < 64 && 2 == authtype)
    	{
    		int j=i;
    		while( i-j < 16)
    		{
    			challengeString += challenge[i]+" "; 
    			i++;
    		}
    		challengeString += "\r\n"+" "+"\t";
    		
    	}
    	debugLog.println(50, challengeString);
    	
    	super.writeLog(debugLog);
    }
    	
}
