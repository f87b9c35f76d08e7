package com.soltevo.offtap.ndmpcopy.messagereader;

import com.soltevo.offtap.ndmpcopy.messages.NdmpMessage;
import com.soltevo.offtap.ndmpcopy.util.NdmpTimeOutException;

/**
 * Producer side of the queue, used by the reader threads.
 */
public interface NdmpMessageQueueIn {
    /**
     * Add a message to the queue. Does not wait if there is no room.
     * 
     * @param qData -
     *            An abstraction representing the data that goes in the queue
     * @return - true if message was added successfully
     */
    public boolean putNoSleep(QueueNode qData);

    /**
     * Add a message to the queue, waits until there is room in queue.
     * 
     * @param qData -
     *            An abstraction representing the data that goes in the queue
     * @exception NdmpTimeOutException
     */
    public void put(QueueNode qData) throws NdmpTimeOutException;

    /**
     * Waits for room in the given filer's queue. NdmpMessageQueue drops a null message or an
     * invalid filer ID.
     */
    public void put(NdmpMessage msg, int filer) throws NdmpTimeOutException;
}
