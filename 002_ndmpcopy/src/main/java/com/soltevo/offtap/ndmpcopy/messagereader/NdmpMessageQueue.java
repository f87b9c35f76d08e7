/*
 * Pairs two bounded message queues, one for each filer index (0 and 1), behind a single monitor
 * that callers block on. Non-blocking calls go straight to the indexed queue and, on success, call
 * notifyAll on this object so threads waiting in get or put check again. Blocking calls loop while
 * the queue is valid, waiting up to QTIME_OUT per round and throwing NdmpTimeOutException after 50
 * counted rounds. invalidateQueue ends every blocking loop: get then returns null and put returns
 * without storing.
 */
package com.soltevo.offtap.ndmpcopy.messagereader;

import com.soltevo.offtap.ndmpcopy.messages.NdmpMessage;
import com.soltevo.offtap.ndmpcopy.ndmpcopycmd.NdmpCopyCmdArgs;
import com.soltevo.offtap.ndmpcopy.util.NdmpTimeOutException;

public class NdmpMessageQueue implements NdmpMessageQueueIn, NdmpMessageQueueOut {
	private NdmpMsgQueue msgQueue[] = new NdmpMsgQueue[2];

	private volatile int qState;

	private static final int INVALID = 0;

	private static final int VALID = 1;

	/**
	 * Passed to wait(long), so it is in milliseconds: 1000000 ms is about 16.7 minutes per round.
	 */
	private static final int QTIME_OUT = 1000000;

	public NdmpMessageQueue(int len) {
		for (int i = 0; i < 2; i++) {
			msgQueue[i] = new NdmpMsgQueue(len);
		}
		qState = VALID;
	}

	public QueueNode getNoSleep() {
		QueueNode data = null;
		QNode qNode = null;
		int id = 0;

		/*
		 * Try getting first from the first filer, if failed try the second
		 */
		qNode = readNoSleep(0);
		if (null == qNode) {
			qNode = readNoSleep(1);
			id = 1;
		}
		// A node taken with a null message is dropped and reported as empty.
		if (null != qNode && null != qNode.msg) {
			data = new QueueNode(qNode.msg, id);
		} else {
			return null;
		}
		// Wakes producers blocked in put, because a slot has just been freed.
		synchronized (this) {
			this.notifyAll();
		}
		return data;
	}

	public NdmpMessage getNoSleep(int filer) {
		QNode qNode = readNoSleep(filer);
		if (null == qNode) {
			return null;
		}
		NdmpMessage data = qNode.msg;
		synchronized (this) {
			this.notifyAll();
		}
		return data;
	}

	/**
	 * filer must be 0 or 1, since any other value indexes past the two-element array and throws.
	 */
	protected QNode readNoSleep(int filer) {
		QNode qNode = null;
		qNode = msgQueue[filer].getNoSleep();
		if (null == qNode) {
			return null;
		}
		return qNode;
	}

	public boolean putNoSleep(QueueNode qNode) {
		if (!msgQueue[qNode.readerID].putNoSleep(qNode.msg)) {
			return false;
		}
		synchronized (this) {
			this.notifyAll();
		}
		return true;
	}

	public boolean putNoSleep(NdmpMessage msg, int filer) {
		if (!msgQueue[filer].putNoSleep(msg)) {
			return false;
		}
		synchronized (this) {
			this.notifyAll();
		}
		return true;
	}

	public QueueNode get() throws NdmpTimeOutException {
		QueueNode data = null;
		int retry = 0;
		while (VALID == qState) {
			synchronized (this) {
				if (null != (data = getNoSleep())) {
					return data;
				}
				try {
					wait(QTIME_OUT);
				} catch (InterruptedException e) {
					// ignore just retry
				}
			}
			// Each wake counts as one retry, whether the wait timed out or notifyAll ended it
			// early.
			retry++;
			if (retry >= 50) {
				throw new NdmpTimeOutException(
						" No response from server, timed out (Empty Queue)");
			}
		}
		return data;
	}

	public NdmpMessage get(int filer) throws NdmpTimeOutException {
		NdmpMessage data = null;
		int retry = 0;
		while (VALID == qState) {
			long waitStart = System.nanoTime();
			synchronized (this) {
				if (null != (data = getNoSleep(filer))) {
					return data;
				}
				try {
					wait(QTIME_OUT);
				} catch (InterruptedException e) {
					// ignore just retry
				}
			}
			// Only a wait that ran the full timeout counts, so wakes caused by traffic on the
			// other filer's queue do not use up the 50 retries.
			if ((System.nanoTime() - waitStart) / 1000000L >= QTIME_OUT) {
				retry++;
			}
			if (retry >= 50) {
				throw new NdmpTimeOutException(
						" No response from server, timed out (Empty Queue)");
			}
		}
		return data;
	}

	public void put(QueueNode data) throws NdmpTimeOutException {
		int retry = 0;
		if (null == data)
			return;
		while (VALID == qState) {
			if (true == putNoSleep(data)) {
				return;
			}
			synchronized (this) {
				try {
					wait(QTIME_OUT);
				} catch (InterruptedException e) {
					// ignore just retry
				}
			}
			retry++;
			if (retry >= 50) {
				throw new NdmpTimeOutException(
						" No response from server, time out");
			}
		}
	}

	public void put(NdmpMessage data, int filer) throws NdmpTimeOutException {
		int retry = 0;
		// A null message, or a filer that isValidFilerID rejects, is ignored without error.
		if ((null == data)
				|| (!NdmpCopyCmdArgs.isValidFilerID(filer))) {
			return;
		}
		while (VALID == qState) {
			if (true == putNoSleep(data,filer)) {
				return;
			}
			synchronized (this) {
				try {
					wait(QTIME_OUT);
				} catch (InterruptedException e) {
					// ignore just retry
				}
			}
			retry++;
			if (retry >= 50) {
				throw new NdmpTimeOutException(
						" No response from server, time out");
			}
		}
	}
	/**
	 * This notifies, so blocked callers see the change without waiting for their current wait to end.
	 */
	public void invalidateQueue() {
		// The state is set before notifying, so woken threads read INVALID when they check the
		// loop condition again.
		qState = INVALID;
		synchronized (this) {
			this.notifyAll();
		}
	}
}
