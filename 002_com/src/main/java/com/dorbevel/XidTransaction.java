/*
 * Collects queued and sent DorbevelMessage objects for one Xid in two growable arrays, each with
 * its own count. Both add methods are synchronized on the instance, so the two lists are updated
 * under the same lock.
 */
package com.dorbevel;

import java.util.List;

import javax.transaction.xa.Xid;

/**
 * JMS util class for grouping and maintaining messages with the same Xid.
 */
public class XidTransaction
{
	public javax.transaction.xa.Xid xid;
	public java.util.List listeners;

	public XidTransaction(Xid xid)
	{
		this.xid = xid;
	}

	protected DorbevelMessage[] queuedMessages;
	protected int queuedCount;

	public synchronized void addQueuedMessage(DorbevelMessage msg)
	{
		if(msg == null) {
			throw new NullPointerException("message was null");
		}

		// The first add allocates two slots. Once an array is full its capacity doubles: the third
		// message grows it from 2 to 4, and the fifth from 4 to 8.
		if  (queuedCount == 0) {
			// If the count is zero but an array already exists, that array is reused from slot 0.
			if (queuedMessages == null) {
				queuedMessages = new DorbevelMessage[2];
			}
			queuedMessages[0] = msg;
			queuedCount = 1;
		} else {
			if(queuedCount >= queuedMessages.length) {
				final DorbevelMessage[] newQ = new DorbevelMessage[queuedMessages.length * 2];
				System.arraycopy(queuedMessages, 0, newQ, 0, queuedMessages.length);
				this.queuedMessages = newQ;
			}

			queuedMessages[queuedCount++] = msg;
		}
    }

	protected DorbevelMessage[] sentMessages;
	protected int sentCount;

    public synchronized void addSentMessage(DorbevelMessage message)
    {
		if(sentCount == 0) {
			if(sentMessages == null) {
				this.sentMessages = new DorbevelMessage[2];
			}
			sentMessages[0] = message;
			sentCount = 1;
		} else {
			// Sent messages grow by the same doubling rule as queued messages.
			if(sentCount >= sentMessages.length) {
				final DorbevelMessage[] newQ = new DorbevelMessage[sentMessages.length * 2];
				System.arraycopy(sentMessages, 0, newQ, 0, sentMessages.length);
				this.sentMessages = newQ;
			}

			sentMessages[sentCount++] = message;
		}
	}
}
