package com.soltevo.offtap.ndmpcopy.messagereader;

import com.soltevo.offtap.ndmpcopy.messages.NdmpMessage;
import com.soltevo.offtap.ndmpcopy.util.NdmpTimeOutException;

/**
 * Consumer side. After the queue is invalidated, the blocking reads return null instead of
 * throwing.
 */
public interface NdmpMessageQueueOut {
    /**
     * Reads a message from the queue. Does not wait if the Queue has no elements.
     * 
     * @return - The abstraction of data contained in the queue
     */
    public QueueNode getNoSleep();

    /**
     * Reads a message from the queue. Does not wait if the Queue has no elements.
     * 
     * @return - The abstraction of data contained in the queue
     * @param filer -
     *            messages from the specified filer
     */
    public NdmpMessage getNoSleep(int filer);

    /**
     * Reads a message from the queue. Waits till a message is available in the queue.
     * 
     * @return - The abstraction of data contained in the queue
     * @exception NdmpTimeOutException
     */
    public QueueNode get() throws NdmpTimeOutException;

    /**
     * Reads a message from the queue. Waits till a message is available in the queue.
     * 
     * @return - The abstraction of data contained in the queue
     * @param filer -
     *            messages from the specified filer
     * @exception NdmpTimeOutException
     */
    public NdmpMessage get(int filer) throws NdmpTimeOutException;
}
