/*
 * Keeps a FIFO of messages as a singly linked list with head, tail and a count, and guards each
 * operation with this object's monitor. Neither method blocks: a take from an empty list returns
 * null and an add to a full one returns false, so any waiting is left to the caller.
 */
package com.soltevo.offtap.ndmpcopy.messagereader;

import com.soltevo.offtap.ndmpcopy.messages.NdmpMessage;

public class NdmpMsgQueue {
    private int queueLen;

    private int maxQueueLen;

    private QNode head;

    private QNode tail;

    private int threadlistCapacity = 10;

    public NdmpMsgQueue(int len) {
        queueLen = 0;

        maxQueueLen = len;
        tail = null;
        head = null;
    }

    /**
     * Removes and returns the head of the queue, or null if the queue is empty. Does not wait.
     */
    public QNode getNoSleep() {
        QNode data = null;
        synchronized (this) {
            if (head != null) {
                data = head;
                head = head.next;
                data.next = null;
                queueLen--;
                // Clearing tail when the last node leaves lets the next add start a new list at
                // head, and the count is reset to match.
                if (head == null) {
                    tail = null;
                    queueLen = 0;
                }
            }
        }
        return data;
    }

    public boolean putNoSleep(QNode qNode) {
        synchronized (this) {
            if (null == qNode) {
                return false;
            }
            // Rejects only once the count exceeds maxQueueLen, so a length of 2 accepts three
            // messages and rejects the fourth, when the count is 3.
            if (queueLen > maxQueueLen) {
                return false;
            } else {
                if (tail != null) {
                    tail.next = qNode;
                    tail = tail.next;
                } else {
                    tail = qNode;
                    head = qNode;
                }
                queueLen++;
            }
            return true;
        }
    }

    public boolean putNoSleep(NdmpMessage msg) {
        synchronized (this) {
            if (null == msg) {
                return false;
            }
            if (queueLen > maxQueueLen) {
                return false;
            } else {
                // Wraps the message in a new node, whereas the QNode overload links the caller's
                // own node.
                QNode qNode = new QNode(msg);
                if (tail != null) {
                    tail.next = qNode;
                    tail = tail.next;
                } else {
                    tail = qNode;
                    head = qNode;
                }
                queueLen++;
            }
            return true;
        }

    }
}
