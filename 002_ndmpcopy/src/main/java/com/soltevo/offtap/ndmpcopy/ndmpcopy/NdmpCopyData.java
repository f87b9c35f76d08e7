package com.soltevo.offtap.ndmpcopy.ndmpcopy;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messagereader.NdmpMessageQueueOut;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdArgs;
import com.soltevo.offtap.ndmpcopy.util.NdmpPseudoStream;

/**
 * Keeps all the data necessary for any NDMP copy session.
 *
 */
public class NdmpCopyData {
    /**
     * Set by every constructor except the no-argument one, which leaves all fields null or zero.
     */
    public NdmpCopyCmdArgs cmdArgs;
    public NdmpDebugLog    debugLog;            // The debug log to be used in this instance
    public int version;                         // Negotiated version for the copy operation
    public int copyID;                          // The ID of this copy (in case of multiple copies)
    public byte[] dumpName;
    /**
     * Receives the messages shown to the user.
     */
    public NdmpPseudoStream out;
    /**
     * Index 0 is the source filer and 1 the destination; NdmpCopyThread.run fills it once both
     * streams and readers exist.
     */
    public NdmpFilerData[] filerData;     // Maintain separate data for the two filers
    public NdmpMessageQueueOut msgQueue;           // The queue holding incoming messages
	public NdmpCopyData() {}

	/**
	 * A version of -1 stays until NdmpCopyThread.run stores the negotiated version.
	 */
	public NdmpCopyData(NdmpCopyCmdArgs cmdArgs) {
        this.cmdArgs = cmdArgs;
        this.debugLog = null;
        this.version = -1;
    }

    public NdmpCopyData(NdmpCopyCmdArgs cmdArgs, NdmpDebugLog debugLog, int version) {
        this.cmdArgs = cmdArgs;
        this.debugLog = debugLog;
        this.version = version;
    }

    public NdmpCopyData(NdmpCopyCmdArgs cmdArgs, NdmpDebugLog debugLog, int version, int copyID) {
        this.cmdArgs = cmdArgs;
        this.debugLog = debugLog;
        this.version = version;
        this.copyID = copyID;
    }

    public NdmpCopyData(NdmpCopyCmdArgs cmdArgs, NdmpDebugLog debugLog, int version, int copyID, NdmpFilerData[] filerData) {
        this.cmdArgs = cmdArgs;
        this.debugLog = debugLog;
        this.version = version;
        this.copyID = copyID;
        this.filerData = filerData;
    }
}
