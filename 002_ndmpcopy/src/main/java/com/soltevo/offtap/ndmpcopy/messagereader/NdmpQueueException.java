package com.soltevo.offtap.ndmpcopy.messagereader;

/**
 * NDMP queue exception class, used to tag exceptions thrown from the NdmpMessageQueue class.
 */

public class NdmpQueueException extends Exception {
    /**
     * Thrown by the NdmpMessageReader constructor when no queue is given.
     */
    public NdmpQueueException(String e) {
        super(e);
    }
}
