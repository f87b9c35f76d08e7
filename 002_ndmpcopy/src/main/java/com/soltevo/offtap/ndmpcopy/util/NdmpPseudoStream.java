/*
 * Collects messages into one string under the object lock, and printToStream writes the backlog
 * and then clears it, so each message prints once.
 */
package com.soltevo.offtap.ndmpcopy.util;

import java.io.PrintStream;

/**
 * Buffers console output until it is written to a stream.
 * 
 */
public class NdmpPseudoStream
{  
    public String buffer =  null;

    public synchronized void println(String msg)
    {
        if (null == msg) return;
        // Adding a newline only when one is missing keeps one message per line, and an empty
        // message becomes a bare newline.
        if(!msg.endsWith("\n")) msg += "\n";

        if(null != buffer && buffer.length() >= 1)
            buffer += (msg);
        else
            buffer = msg;
    }
    
    public synchronized void printToStream(PrintStream out)
    {
        if(null == buffer) return;
        out.print(buffer);
        buffer = null;
    }
}
