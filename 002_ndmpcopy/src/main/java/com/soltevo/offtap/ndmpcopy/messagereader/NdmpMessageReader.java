package com.soltevo.offtap.ndmpcopy.messagereader;

import com.soltevo.offtap.ndmpcopy.debuglog.NdmpDebugLog;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessage;
import com.soltevo.offtap.ndmpcopy.messages.NdmpMessageFactory;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdArgs;
import com.soltevo.offtap.ndmpcopy.streams.NdmpInput;
import com.soltevo.offtap.ndmpcopy.util.NdmpTimeOutException;

import java.io.IOException;

/**
 * Reads a message from the NdmpInput stream and then sends it through the queue.
 */
public class NdmpMessageReader extends Thread {

    protected int readerID;

    protected NdmpMessageQueueIn msgQueue;

    protected NdmpInput input;

    protected NdmpDebugLog debugLog;

    protected volatile NdmpMessageFactory msgFactory;

    /**
     * Written under this object's lock at state changes and read without it in run(), so it is
     * volatile.
     */
    protected volatile int threadState;

    protected final static int InitState = 0;

    protected final static int RunState = 1;

    protected final static int DeadState = 2;

    protected final static int IdleState = 3;

    /**
     * Takes the ndmpInputStream and reads the message from the stream, which is coded with the given message factory.
     * It automatically sends the message object thus read through the message queue that is associated to it.
     * 
     * @param input -
     *            Input data stream
     * @param msgFactory -
     *            Message factory
     * @param msgQueue -
     *            Message queue
     * @param debugLog -
     *            Debug log
     * @param readerID -
     *            ID of the ndmp message reader
     * @exception NdmpQueueException
     */
    public NdmpMessageReader(NdmpInput input, NdmpMessageFactory msgFactory, NdmpMessageQueueIn msgQueue,
            NdmpDebugLog debugLog, int readerID) throws NdmpQueueException {
        super("ndmpmessagereader");
        if (null == msgQueue) {
            throw new NdmpQueueException("Null message queue");
        }
        this.msgQueue = msgQueue;
        this.threadState = NdmpMessageReader.InitState;
        this.input = input;
        this.msgFactory = msgFactory;
        this.debugLog = debugLog;
        this.readerID = readerID;
    }

    /**
     * This takes effect from the next message read, because readMessageReader reads the field on
     * every call.
     */
    public void changeMsgFactory(NdmpMessageFactory msgFactory) {
        this.msgFactory = msgFactory;
    }

    /**
     * Used to shutdown the thread. It is permanent. Need to recreate the thread to run it again.
     */
    public void killThread() {
        // Dead is permanent: idleThread never overwrites it, and run() exits on it.
        synchronized (this) {
            threadState = NdmpMessageReader.DeadState;
        }
        debugLog.println(50, "Killing message reader thread for " + NdmpCopyCmdArgs.filer(readerID));
        this.interrupt();
    }

    /**
     * can be used to signal the thread of going into try sleep state.
     */
    public void idleThread() {
        synchronized (this) {
            if (NdmpMessageReader.DeadState != threadState) {
                threadState = NdmpMessageReader.IdleState;
            }
        }
        debugLog.println(50, "Setting message reader thread state to IdleState for "
                + NdmpCopyCmdArgs.filer(readerID));
        // If the thread is already idle and inside sleep(), this interrupt only cuts the
        // sleep short and the thread stays idle.
        this.interrupt();
    }

    /**
     * Method to be called to read a message from the stream in a synchronized manner. It is not advisable to explicitly
     * use the readMessage method on the stream for messages. Only allowed before the reader thread has started running.
     * 
     * @return - the message read
     * @exception java.io.IOException
     */
    public synchronized NdmpMessage readMessage() throws java.io.IOException {
        if (NdmpMessageReader.InitState != threadState) {
            debugLog.println(20, "readMessage called with Invalid State" + NdmpCopyCmdArgs.filer(readerID));
            throw new java.io.IOException("readMessage called with Invalid State");
        }
        return readMessageReader();
    }

    /**
     * Method to be called to actually read a message from the stream. It is not advisable to call this method
     * explicitly to read from the stream.
     * 
     * @return - A protocol independent repsentation of the message read.
     * @exception java.io.IOException
     */
    protected NdmpMessage readMessageReader() throws java.io.IOException {
        NdmpMessage msg = null;

        msg = new NdmpMessage();
        // Each message is parsed from a freshly reset stream, so state left by one message does
        // not carry into the next.
        input.resetStream();
        debugLog.println(50, "Waiting to read message from " + NdmpCopyCmdArgs.filer(readerID));
        msg.read(input, msgFactory);
        debugLog.println(50, "Successfully read message from " + NdmpCopyCmdArgs.filer(readerID));
        return msg;
    }

    /**
     * We start reading from the input stream and queue the messages read; while idle, the thread sleeps briefly
     * between checks.
     */
    public void run() {
        NdmpMessage msg = null;
        try {

            debugLog.println(50, "Message reader for " + NdmpCopyCmdArgs.filer(readerID) + " started");
            while (NdmpMessageReader.DeadState != this.threadState) {
                // this has to be done because the server thread may invoke readmessage
                synchronized (this) {
                    if (NdmpMessageReader.InitState == threadState) {
                        threadState = NdmpMessageReader.RunState;
                    }
                }
                // if idle state is set, sleep briefly and check again
                // else read the next message
                if (NdmpMessageReader.IdleState == threadState) {
                    // An interrupt here only cuts the sleep short; the loop then checks the
                    // state again.
                    try {
                        sleep(50L);
                    } catch (InterruptedException e) {
                        // state is checked again by the loop
                    }
                } else {
                    try {
                        msg = readMessageReader();
                    } catch (java.io.IOException e) {
                        // Errors caused by idleThread or killThread interrupting the read are
                        // expected and are not logged.
                        if (threadState != NdmpMessageReader.DeadState && threadState != NdmpMessageReader.IdleState) {
                            debugLog.println(20, e, "Exception while trying to read message from "
                                    + NdmpCopyCmdArgs.filer(readerID));
                        }
                        // In idle state a failed read is not fatal, and the loop goes back to
                        // sleeping. In any other state the reader dies.
                        if (NdmpMessageReader.IdleState != threadState) {
                            synchronized (this) {
                                threadState = NdmpMessageReader.DeadState;
                                return;
                            }
                        }
                    }
                    // A message read just as the thread went idle is dropped.
                    if (null != msg && NdmpMessageReader.IdleState != threadState) {
                        QueueNode node = new QueueNode(msg, readerID);
                        boolean msgadded = false;
                        // queue the message read
                        while (NdmpMessageReader.RunState == this.threadState && !msgadded) {
                            try {
                                msgQueue.put(node);
                                msgadded = true;
                                // This wakes anything waiting on the queue object's own monitor,
                                // in addition to the wake-up the queue does itself.
                                synchronized (msgQueue) {
                                    msgQueue.notifyAll();
                                }
                            } catch (NdmpTimeOutException e) {
                                synchronized (this) {
                                    threadState = NdmpMessageReader.DeadState;
                                }
                                debugLog.println(20, e, "Timed out waiting to queue message received from "
                                        + NdmpCopyCmdArgs.filer(readerID));
                                return;
                            }
                        }
                    }
                }
            }
            debugLog.println(50, "Message reader for " + NdmpCopyCmdArgs.filer(readerID) + " done");
        } catch (Exception e) {
            debugLog.println(20, e, "Exception in message reader for " + NdmpCopyCmdArgs.filer(readerID));
        }
    }
}
