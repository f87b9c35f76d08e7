package com.soltevo.offtap.ndmpcopy.messagereader;

import com.soltevo.offtap.ndmpcopy.messages.NdmpMessage;

/**
 * An abstract data node class representing the data that is stored in the queue
 * 
 */
public class QueueNode {

    /**
     * contains the message (either request or reply) read
     */
    public QNode msg;

    /**
     * Selects the per-filer sub-queue (0 or 1) in NdmpMessageQueue.putNoSleep.
     */
    public int readerID;

    /**
     * Create a Queue Node
     * 
     * @param msg -
     *            A message to be queued.
     * @param readerID -
     *            ID of the reader
     */
    public QueueNode(NdmpMessage msg, int readerID) {
        this.msg = new QNode(msg);
        this.readerID = readerID;
    }

    /**
     * readerID is left at 0 here, so this node goes to filer 0's queue.
     */
    public QueueNode(QNode msg) {
        this.msg = msg;
    }

    /**
     * Retrieve the ndmp message contained in the node
     */
    public NdmpMessage getMsg() {
        // Returns null when no QNode is held, instead of throwing.
        if (null == msg) {
            return null;
        } else {
            return msg.msg;
        }
    }
}
