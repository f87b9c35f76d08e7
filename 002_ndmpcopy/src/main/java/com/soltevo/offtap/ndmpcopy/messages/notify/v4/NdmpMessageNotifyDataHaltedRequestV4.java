package com.soltevo.offtap.ndmpcopy.messages.notify.v4;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.notify.NdmpMessageNotifyDataHaltedRequest;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;

import java.io.IOException;

/**
 * Data Halted Request message (Version 4 specific)
 *
 */
public class NdmpMessageNotifyDataHaltedRequestV4 extends NdmpMessageNotifyDataHaltedRequest {
    /**
     * read message from input stream
     */
    public void read(NdmpInput input) throws IOException {
        // The message body is only the halt reason code, read as one long into the inherited
        // reasoncode field.
        reasoncode = input.getLong();
    }

    /**
     * nothing is written for this message
     */
    public void write(NdmpOutput output) throws IOException {
    }

    /**
     * write message to debugLog
     */
    public void writeLog(NdmpDebugLog debugLog) {
        // Logged at level 50, the same level run() uses for its connect notices.
        debugLog.println(50, "Data Halt reason: " + reasoncode); 
    }
}
