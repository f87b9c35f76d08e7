/*
 * Holds one queued message and the link to the next node toward the tail.
 */
package com.soltevo.offtap.ndmpcopy.messagereader;

import com.soltevo.offtap.ndmpcopy.messages.NdmpMessage;

public class QNode {
    public NdmpMessage msg;

    public QNode next;

    public QNode(NdmpMessage msg) {
        this.msg = msg;
    }
}
