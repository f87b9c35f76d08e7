package com.soltevo.offtap.ndmpcopy.ndmpcopy;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messagereader.NdmpMessageQueue;
import com.soltevo.offtap.ndmpcopy.messagereader.NdmpMessageReader;
import com.soltevo.offtap.ndmpcopy.messagereader.NdmpQueueException;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessage;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageDataReply;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageFactory;
import com.soltevo.offtap.ndmpcopy.messages.notify.NdmpMessageNotifyConnectedRequest;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdArgs;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.streams.NdmpOutput;
import com.soltevo.offtap.ndmpcopy.util.InvalidVersionException;
import com.soltevo.offtap.ndmpcopy.util.NdmpCons;
import com.soltevo.offtap.ndmpcopy.util.NdmpFatalException;
import com.soltevo.offtap.ndmpcopy.util.NdmpKillThreadException;

import java.io.IOException;
import java.net.InetAddress;
import java.net.Socket;
import java.net.UnknownHostException;

/**
 * The top level thread for performing a single NDMPCOPY operation.
 * 
 * When an object of this class is run as a thread, it has the following phases:
 * <ol>
 * <li> Initialization:  Opens sockets to source and destination filers, sets up their
 *      streams, the shared message queue and a message reader for each filer.
 * <li> Connect:          Reads the initial connect notification from source and destination filers.
 * <li> Connect version:  Determines a common NDMP protocol version supported by both
 *      source and destination filers, then sets up separate message factories and
 *      changes each message reader's message factory.
 * <li> Creates the suitable NdmpCopyOperation and runs it.
 * </ol>
 * If there are any unexpected problems, it throws NdmpFatalException or one
 * of its subclasses, reports the error and cleans up.
 * <p>
 * killIt() can be called from another thread to abort the copy.
 */
public class NdmpCopyThread extends Thread {
    /**
     * Stays null until createCopyOp succeeds; cleanup shuts it down only if set.
     */
    protected NdmpCopyOperation copyOp;     // NdmpCopyOperation for this thread
    protected NdmpCopyData      copyData;   // All the common data for this NDMP Copy operation
    protected NdmpMessageQueue  msgQueue;   // Pass messages to Copy Operation objects

    private  Exception exception = null;   // possible exception of the thread

    /**
     * Moves from ALIVE to DIE only in killIt, and to DEAD only at the end of cleanup.
     */
    private volatile int threadState;        // One of ALIVE, DIE, DEAD
    private static final int ALIVE=0, DIE=1, DEAD=2;
        
    public NdmpCopyThread(NdmpCopyData copyData) {
        super("ndmpcopythread");
        this.copyData = copyData;
        this.copyOp = null;
        threadState = ALIVE;
    }

    public NdmpCopyThread() {
        super("ndmpcopythread");
        this.copyData = null;
        this.copyOp = null;
        threadState = ALIVE;
    }

    /**
     * True only once cleanup has finished all teardown.
     */
    public boolean isDone() {
    	if ( DEAD==threadState )
    		return true;
    	return false;
    }
    /**
     * Used for cleanly aborting a copy operation from another thread.
     *
     * It first sets the threadState to DIE, invalidates the message queue
     * so that a running copy operation also terminates, and then interrupts
     * this thread.
     */
    public void killIt() {
        // Check and set under one lock, so only the first abort request goes on; later calls
        // return at once.
        synchronized(this) {     // Obtain exclusive right to modify the threadState
            if (ALIVE != threadState) {
                return;
            }
            threadState = DIE;
        }
        copyData.debugLog.println(10, "Abort request from user");

        copyData.out.println("Ndmpcopy: User requesting abort ...");

        // msgQueue is null if the abort comes before setup creates it; then only the state checks
        // in run stop the thread.
        if (null!=msgQueue) { // Kill messages in queue so consumer copyop also terminates
            msgQueue.invalidateQueue();
        }
        // Wakes the thread if it is blocked, so it reaches its next state check.
        this.interrupt();    /* Make it non-comatose */
    }

    public void run() {
        NdmpInput source_in = null;
        NdmpInput dest_in = null;
        NdmpOutput source_out = null;
        NdmpOutput dest_out = null;
        NdmpMessageFactory srcFactory = null;
        NdmpMessageFactory destFactory = null;
        Socket srcSocket=null, dstSocket=null;
        NdmpDebugLog debugLog = copyData.debugLog;
        NdmpMessageReader source_reader=null, dest_reader=null;
        NdmpMessage srcMessage=null, dstMessage=null;
        try {
            try {
                NdmpCopyCmdArgs cmdArgs = copyData.cmdArgs;

                // If killed before run starts, nothing is opened, but cleanup still runs and marks
                // the thread DEAD.
                if (ALIVE != threadState) {
                    copyData.debugLog.println(20,"NdmpCopyThread state is not ALIVE");
                    copyData.out.println("Ndmpcopy: Fatal error");

                } else {

                    InetAddress srcInetAddr=null, dstInetAddr=null;
                    dstSocket = null;
                    srcSocket = null;

                    // Setting up connections
                    try {
                        srcInetAddr = InetAddress.getByName(cmdArgs.filerInfo[0].filerName);
                    } catch (UnknownHostException ue) {
                        // abort always throws, so srcInetAddr is non-null after this try.
                        abort(ue, "Hostname resolution for source "+cmdArgs.filerInfo[0].filerName+" failed");
                    }
                    try {
                        // Port 10000 is the standard NDMP port.
                        srcSocket = new Socket(srcInetAddr, NdmpCons.NDMP_PORT_NUMBER);
                    } catch (IOException ioex) {
                        System.out.println("Ndmpcopy: Socket connection to source "+cmdArgs.filerInfo[0].filerName+" failed");
                        abort(ioex, "Issue 'ndmpd on' on the source filer to enable NDMP request then retry the connection");
                    }
                    // Yields so a pending killIt can run, then checks for an abort. Sockets opened
                    // so far are closed here because cleanup only closes streams recorded in
                    // copyData.filerData, which is set later.
                    Thread.yield();
                    if (ALIVE != threadState) {
                        srcSocket.close();
                        throw new NdmpKillThreadException("Received interrupt. Aborting ...");
                    }

                    try {
                        dstInetAddr = InetAddress.getByName(cmdArgs.filerInfo[1].filerName);
                    } catch (UnknownHostException ue) {
                        srcSocket.close();
                        abort(ue, "Hostname resolution for destination "+cmdArgs.filerInfo[1].filerName+" failed");
                    }
                    try {
                        dstSocket = new Socket(dstInetAddr, NdmpCons.NDMP_PORT_NUMBER);
                    } catch (IOException ioex) {
                        System.out.println("Ndmpcopy: Socket connection to destination "+cmdArgs.filerInfo[1].filerName+" failed");
                        srcSocket.close();
                        abort(ioex, "Issue 'ndmpd on' on the destination filer to enable NDMP request then retry the connection");
                    }
                    // Close waits at most one second for unsent data; no-delay sends small NDMP
                    // messages without batching.
                    dstSocket.setSoLinger(true,1);
                    dstSocket.setTcpNoDelay(true);
                    
                    Thread.yield();
                    if (ALIVE != threadState) {
                        srcSocket.close();
                        dstSocket.close();
                        throw new NdmpKillThreadException("Received interrupt. Aborting ...");
                    }
                    
                    try {
                        source_in = new NdmpInput(srcSocket.getInputStream());
                        source_out = new NdmpOutput(srcSocket.getOutputStream());
                    } catch (IOException ioex) {
                        debugLog.println(20, "IOException while setting up source streams");
                        srcSocket.close();
                        dstSocket.close();
                        abort(ioex, "Trouble during set up for source "+cmdArgs.filerInfo[0].filerName);
                    }

                    try {
                        dest_in = new NdmpInput(dstSocket.getInputStream());
                        dest_out = new NdmpOutput(dstSocket.getOutputStream());
                    } catch (IOException ioex) {
                        debugLog.println(20, "IOException while setting up destination streams");
                        srcSocket.close();
                        dstSocket.close();
                        abort(ioex, "Trouble during set up for destination "+cmdArgs.filerInfo[1].filerName);
                    }

                    Thread.yield();
                    if (ALIVE != threadState) {
                        srcSocket.close();
                        dstSocket.close();
                        throw new NdmpKillThreadException("Received interrupt. Aborting ...");
                    }

                    // Initialize filer specific objects
                    cmdArgs.filerInfo[0].filerIP = srcInetAddr.getHostAddress();    // Source
                    // Records the resolved numeric addresses for later use.
                    cmdArgs.filerInfo[1].filerIP = dstInetAddr.getHostAddress();    // Destination

                    srcFactory = NdmpMessageFactory.createMsgFactory(debugLog);     // Create a factory for the source
                    destFactory = NdmpMessageFactory.createMsgFactory(debugLog);    // Create a factory for the destination

                    // Set up message queue and reader for source
                    msgQueue = new NdmpMessageQueue(100); // Create the keeper of all incoming data
                    try {
                        source_reader = new NdmpMessageReader(source_in, srcFactory, msgQueue, copyData.debugLog, 0);  // Create source reader
                    } catch (NdmpQueueException ex) {
                        copyData.debugLog.println(20, "Error while setting up source message reader");
                        srcSocket.close();
                        dstSocket.close();
                        abort(ex, "Trouble during setup for source "+cmdArgs.filerInfo[0].filerName);
                    }

                    // Set up message reader for destination
                    try {
                        dest_reader = new NdmpMessageReader(dest_in, destFactory, msgQueue, copyData.debugLog, 1);
                    } catch (NdmpQueueException ex) {
                        copyData.debugLog.println(20, "Error while setting up destination message reader");
                        srcSocket.close();
                        dstSocket.close();
                        abort(ex, "Trouble during setup for destination "+cmdArgs.filerInfo[1].filerName);
                    }

                    // From here cleanup can close both filers' streams through filerData, so later
                    // checks no longer close sockets themselves.
                    NdmpFilerData[] fData = new NdmpFilerData[2];
                    fData[0] = new NdmpFilerData(source_in, source_out, source_reader, srcFactory);
                    fData[1] = new NdmpFilerData(dest_in, dest_out, dest_reader, destFactory);
                    copyData.filerData = fData;
                    copyData.msgQueue = msgQueue;

                    Thread.yield();
                    if (ALIVE != threadState) {
                        throw new NdmpKillThreadException("Received interrupt. Aborting ...");
                    }

                    // Connect to source and destination //
                    try {
                        // The first message from each filer must be its connect notification;
                        // source is read before destination.
                        srcMessage = source_reader.readMessage();
                    } catch (IOException ioex) {
                        abort(ioex, "I/O error on socket to source "+cmdArgs.filerInfo[0].filerName);
                    }
                    srcMessage.writeLog(copyData.debugLog);

                    try {
                        dstMessage = dest_reader.readMessage();
                    } catch (IOException ioex) {
                        abort(ioex, "I/O error on socket to destination "+cmdArgs.filerInfo[1].filerName);
                    }
                    dstMessage.writeLog(copyData.debugLog);

                    NdmpMessageNotifyConnectedRequest srcData=null, dstData=null;
                    try {
                        // Any other first message ends the copy with the generic fatal error.
                        srcData = (NdmpMessageNotifyConnectedRequest) srcMessage.getMsgData();
                    } catch (ClassCastException ce) {
                        copyData.debugLog.println(20, ce, "Unexpected reply in  response to " + srcMessage.msgClassName() + " from " + "source");
                        abort((String)null);
                    }

                    // Reason codes: 0 = connected, 1 = shutdown, 2 = refused
                    if (srcData.reasoncode == NdmpCons.NDMP_CONNECTED) {
                        copyData.debugLog.println(50,"Connected to source");
                        copyData.out.println("Ndmpcopy: "+cmdArgs.filerInfo[0].filerName+": Notify: Connection established");
                    } else if(srcData.reasoncode == NdmpCons.NDMP_REFUSED) {
                        abort("Connection refused by source "+cmdArgs.filerInfo[0].filerName);
                    } else if(srcData.reasoncode == NdmpCons.NDMP_SHUTDOWN) {
                        abort("Connection shutdown by source "+cmdArgs.filerInfo[0].filerName);
                    }

                    try{
                        dstData = (NdmpMessageNotifyConnectedRequest) dstMessage.getMsgData();
                    } catch (ClassCastException ce){
                        copyData.debugLog.println(20, ce, "Unexpected reply in  response to " + dstMessage.msgClassName() + " from " + "destination");
                        abort((String)null);
                    }

                    if(dstData.reasoncode == NdmpCons.NDMP_CONNECTED) {
                        copyData.debugLog.println(50,"Connected to destination");
                        copyData.out.println("Ndmpcopy: "+cmdArgs.filerInfo[1].filerName+": Notify: Connection established");
                    } else if(dstData.reasoncode == NdmpCons.NDMP_REFUSED) {
                        abort("Connection refused by destination "+cmdArgs.filerInfo[1].filerName);
                    } else if(dstData.reasoncode == NdmpCons.NDMP_SHUTDOWN) {
                        abort("Connection shutdown by destination "+cmdArgs.filerInfo[1].filerName);
                    }

                    // Find common Version //
                    int ver = 4;
                    Thread.yield();
                    if (ALIVE != threadState) {
                        throw new NdmpKillThreadException("Received interrupt. Aborting ...");
                    }

                    try {
                        ver = findVersion(srcData.version, dstData.version);
                        debugLog.println(20, "Auto negotiated to version " + ver);
                    } catch (InvalidVersionException ex) {
                        abort(ex, null);
                    } catch (NdmpFatalException ex) {
                        abort(ex, null);
                    } catch (IOException ex) {
                        abort(ex, "Failure during version auto negotiation");
                    }
                    copyData.version = ver;

                    int filer=0;  // Newer style message factory for Source
                    // The reader must be switched to the new factory too, or it keeps parsing
                    // replies with the pre-negotiation one.
                    copyData.filerData[filer].msgFactory = new NdmpMessageFactory(copyData.filerData[filer].msgFactory, ver, debugLog);
                    source_reader.changeMsgFactory(copyData.filerData[filer].msgFactory);

                    filer=1;  // Newer style message factory for Destination
                    copyData.filerData[filer].msgFactory = new NdmpMessageFactory(copyData.filerData[filer].msgFactory, ver, debugLog);
                    dest_reader.changeMsgFactory(copyData.filerData[filer].msgFactory);

                    Thread.yield();
                    if (ALIVE != threadState) {
                        throw new NdmpKillThreadException("Received interrupt. Aborting ...");
                    }

                    // copyData must now hold the negotiated version and both filers' data.
                    this.copyOp = NdmpCopyOperation.createCopyOp(copyData);

                    if (ALIVE != threadState) {
                        throw new NdmpKillThreadException("Received interrupt. Aborting ...");
                    }
                    // Runs the copy on this thread; killIt ends it by invalidating the shared
                    // queue.
                    copyOp.rocknRoll();

                }

            } catch (NdmpKillThreadException ex) {
                if ( (null!=ex) && (null!=ex.getMessage()) ) {
                    copyData.out.println("Ndmpcopy: "+ex.getMessage());
                }
                exception = ex;
            } catch (NdmpFatalException ex) {
                // After an abort request, any fatal error is reported as the interrupt rather than
                // with its own message.
                if (ALIVE != threadState) {
                    copyData.out.println("Ndmpcopy: Received interrupt. Aborting ...");
                } else {
                    if ( (null!=ex) && (null!=ex.getMessage()) ) {
                        copyData.out.println("Ndmpcopy: "+ex.getMessage());
                    } else { // set general error message
                        copyData.out.println("Ndmpcopy: Fatal error");
                    }
                }
                exception = ex;
            }
        } catch (Exception ex) {
            if ( (null!=ex) && (null!=ex.getMessage()) ) {
                debugLog.println(10, ex, "Unexpected exception");
            }
            copyData.out.println("Ndmpcopy: Fatal error");
            exception = ex;
        }
        // Reached on every path that ends in an Exception, so teardown and the DEAD state always
        // follow.
        cleanup();
    }       // run() ends

    /**
     * Order matters: the queue is invalidated first so the copy operation stops consuming, then
     * the operation is shut down, then readers and streams. Exceptions are only logged, so DEAD is
     * always set, and set last so isDone waits for the whole teardown.
     */
    protected void cleanup() {
        copyData.debugLog.println(50, "Cleaning up");
        try {
            if(null!=msgQueue) {
                msgQueue.invalidateQueue();
            }
            if (null!=copyOp) {
                copyOp.shutdownCopyOp();
            }
            cleanupFiler(0);        
            cleanupFiler(1);

            copyData.debugLog.println(50,"Finished cleaning up");
        } catch (Exception ex) {
            copyData.debugLog.println(30, ex, "Exception during cleanup");
        }
        
        synchronized(this) {
            threadState = DEAD;  // Mark the thread as finished
        }
    }

    /**
     * The reader is told to stop before its input stream is closed. Close failures are ignored,
     * and the references are cleared whatever happens.
     */
    protected void cleanupFiler(int filer) {
        if (null==copyData) {
            return;
        }
        try {
            if (null!=copyData.filerData[filer].msgReader) {
                copyData.filerData[filer].msgReader.killThread();   // Attempt graceful death
            }
            if (null!=copyData.filerData[filer].input) {
                copyData.filerData[filer].input.close();
            }
            if (null!=copyData.filerData[filer].output) {
                copyData.filerData[filer].output.close();
            }
        } catch (IOException ioex) {

        } catch (NullPointerException npex) {

        } finally {
            if (null != copyData.filerData[filer].msgReader) {
                copyData.filerData[filer].msgReader = null;
            }
            if (null != copyData.filerData[filer].input) {
                copyData.filerData[filer].input = null;
            }
            if (null != copyData.filerData[filer].output) {
                copyData.filerData[filer].output = null;
            }
        }
    }

    /**
     * Attempts to find a common version with which source and destination can work.
     * <p>
     * It is possible that no common version can be arrived at, which results in an exception.
     * @return agreed NDMP protocol version
     * @throws InvalidVersionException In case no common version can be found
     */
    public int findVersion(int srcVersion, int dstVersion) throws InvalidVersionException, NdmpFatalException, IOException {
        // When both filers advertise 4, no negotiation messages are sent.
        if( 0==(srcVersion-dstVersion) ) { //easiest case
            int srcVer = srcVersion;
            if(4==srcVer)
                return 4;
        }

        int tmpV = 4;
       int dstV = dstVersion;
        int i=0;
        // Alternates source (i=0) and destination (i=1), each asked for the last accepted version.
        // Stops when a filer accepts the same version as the step before; the first step compares
        // against dstVersion. Versions never rise, and after the first request a step without a
        // break lowers the version; requestVersion throws below 3, so the loop ends. Example:
        // source advertises 4, destination 3. Source accepts 4, destination rejects 4 and accepts
        // 3, source is asked for 3 and accepts it; 3 matches, so 3 is returned.
        do{
            for(i=0; i< 2; i++) {   // Use source or dest as per variable 'i'
                tmpV = requestVersion(i, tmpV);
                if(tmpV==dstV)
                    break;
                dstV = tmpV;
            }
        } while(i>1);
        return tmpV;
    }

    /**
     * Sends a connectOpen() message and checks to see if its given version
     * is acceptable (which is indicated by an absence of a header error in the
     * reply received).
     * @param filer helps to get filer specific message reader, factory etc.
     * @return the accepted version
     */
    public int requestVersion(int filer, int reqVersion) throws InvalidVersionException, NdmpFatalException, IOException {
        // Keeps the index at 0 (source) or 1 (destination).
        filer = filer % 2;
        int i=filer;

        // Requests above 4 are refused before anything is sent.
        if (4 < reqVersion) {
            throw new InvalidVersionException("Version "+reqVersion+" greater than maximum supported version "+4);
        }

        int v;
        // Try each version down to 3 until one is accepted
        while (reqVersion >= 3) {
            // Create & send connectOpen message with version being checked
            NdmpMessage msg = copyData.filerData[i].msgFactory.createConnectOpenMsg((short)reqVersion);
            try {
                msg.write(copyData.filerData[i].output);
                msg.writeLog(copyData.debugLog);
            } catch(IOException ioex) {
                copyData.debugLog.println(30, "IOException while sending ConnectOpenRequest to " + NdmpCopyCmdArgs.filer(i));
                // abort always throws, so no reply is read after a failed send.
                abort((String)null);
            }
            // Read reply message
            NdmpMessage rmsg = copyData.filerData[i].msgReader.readMessage();    // allow exception
            rmsg.writeLog(copyData.debugLog);

 // Check the reply for header and body errors
            if(rmsg.isHeaderError()) {
                NdmpMessageDataReply msgData=null;
                try {
                    msgData = (NdmpMessageDataReply) rmsg.getMsgData();
                } catch (ClassCastException ce){
                    copyData.debugLog.println(30, ce, "Unexpected reply in  response to " + msg.msgClassName() + " from " + NdmpCopyCmdArgs.filer(i));
                }

                if(msgData.isError(0)) {
                    // this is the version we are looking for if there is no bodyerror
                    v = reqVersion;
                    return v;    // done, so quit
                } else {        // bodyerror - version not supported
                    copyData.debugLog.println(30, "Body error "+msgData.msgBodyError()+" in reply message " + rmsg.msgClassName() + " from " + NdmpCopyCmdArgs.filer(i));
                    reqVersion--;
                }
            } else {
                // message header error
                copyData.debugLog.println(30, "Header error "+rmsg.msgError()+" in reply message " + rmsg.msgClassName() + " from " + NdmpCopyCmdArgs.filer(i));
                reqVersion--;
            }
        }
        // Reached once 3 is rejected, or at once when the request starts below 3.
        throw new InvalidVersionException("Server does not support ndmp version 3 or higher");
    }

    /**
     * Never returns; callers rely on this to skip the code after a failed step. A null message
     * becomes "Fatal error".
     */
    public void abort(String errMsg) throws NdmpFatalException {
        if (null == errMsg) {
            errMsg = "Fatal error";
        }

        copyData.debugLog.println(10, errMsg);
        throw new NdmpFatalException(errMsg);
    }
    
    /**
     * err wins over the exception's own message; with both null the text is "Fatal error". Always
     * throws.
     */
    public void abort(Exception ex, String err) throws NdmpFatalException {
        String errMsg = null;

        if (null!=ex) {
            errMsg = ex.getMessage();
        }
        if(null!=err) {
            errMsg = err;
        }
        if(null==errMsg) {
            errMsg = "Fatal error";
        }

        copyData.debugLog.println(10, ex, errMsg);
        throw new NdmpFatalException(errMsg);
    }

    /**
     * Null unless run ended with an exception, which is then the kill, fatal or unexpected
     * exception caught there.
     */
    public Exception getException() {
        return exception;
    }

    public void setException(Exception ex) {
        this.exception = ex;
    }
}
