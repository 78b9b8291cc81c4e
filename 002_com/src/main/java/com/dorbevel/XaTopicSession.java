/*
 * Topic session that acts as its own XAResource: start(xid) creates an XidTransaction, stores it
 * under the xid and makes it current, and while one is current, transacted, pending and
 * acknowledged messages go into it instead of the superclass. end clears the current transaction
 * only for a matching xid; commit(xid) removes the transaction and sends its messages as a batch;
 * rollback(xid) removes and drops it. Local commit and rollback are refused while a global
 * transaction is current. The transaction map is given this object as its ExternalComparator,
 * whose hashCode and equals work on Xid bytes and format id.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTopicConnection;
import com.dorbevel.transaction.MarshallingXAException;
import com.dorbevel.util.ExternalComparator;
import com.dorbevel.util.ExternalHashMap;

import java.util.ArrayList;
import java.util.Map;

import javax.jms.JMSException;
import javax.jms.TopicSession;
import javax.jms.TransactionInProgressException;
import javax.jms.XATopicSession;
import javax.transaction.xa.XAException;
import javax.transaction.xa.XAResource;
import javax.transaction.xa.Xid;

/**
 * Topic session that acts as its own XA resource.
 */
public class XaTopicSession extends DorbevelTopicSession implements XATopicSession, XAResource, ExternalComparator
{
	protected int     transactionTimeout;
	protected Map     xidTransactions = new ExternalHashMap(this);
	protected XidTransaction currentTransaction;

	public TopicSession getTopicSession()
	{
		return this;
	}

	public XAResource getXAResource()
	{
		return this;
	}

	public synchronized void addPendingMessage(DorbevelMessage msg)
	{
		if (currentTransaction != null)
		{
			currentTransaction.addPendingMessage(msg);
		}
		else
		{
			super.addPendingMessage(msg);
		}
	}

	public synchronized void end(Xid xid, int flags)
	{
		// Ending a different xid, or none, leaves the current transaction unchanged; flags are
		// ignored.
		if (currentTransaction != null)
		{
			if (currentTransaction.xid.equals(xid))
				currentTransaction = null;
		}
	}

	public synchronized void forget(Xid xid)
	{
	}

	public int hashCode(Object obj)
	{
		try
		{
			Xid xid = (Xid) obj;
			// Example: global id {1,2}, branch {3}, format 5 gives 1, then 4, then 11, then 16; a
			// non-Xid falls back to its own hashCode.
			int hc = 0;
			byte abyte0[] = xid.getGlobalTransactionId();
			for (int j = 0; j < abyte0.length; j++)
				hc = hc * 2 + abyte0[j];

			abyte0 = xid.getBranchQualifier();
			for (int k = 0; k < abyte0.length; k++)
				hc = hc * 2 + abyte0[k];

			hc += xid.getFormatId();
			return hc;
		}
		catch (ClassCastException exception)
		{
			return obj.hashCode();
		}
	}

	public synchronized int prepare(Xid xid)
	{
		// Returns 0, XAResource.XA_OK, without looking up the xid.
		return 0;
	}

	/**
	 * Messages sent within a global transaction are published when it commits.
	 */
	public XaTopicSession(DorbevelTopicConnection pointcastTopicConnection)
	throws JMSException
	{
		super(pointcastTopicConnection, false, 1);
	}

	public boolean isSameRM(XAResource xaresource)
	{
		return xaresource instanceof DorbevelTopicConnection;
	}

	public synchronized Xid[] recover(int i)
	{
		return new Xid[0];
	}

	public void rollback()
	throws JMSException
	{
		// Local rollback is refused while a global transaction is current.
		if (currentTransaction != null)
			throw new TransactionInProgressException
			("Currently in a global XA transaction");
		super.rollback();
	}

	/**
	 *  Xid-based ROLLBACK => Xa
	 */
	public synchronized void rollback(Xid xid)
	throws XAException
	{
		XidTransaction xt = (XidTransaction)xidTransactions.remove(xid);
		if (xt == null)
			// unknown transaction
			throw new XAException(XAException.XAER_INVAL);
		// Clearing current sends later messages to the superclass again.
		if (xt == currentTransaction)
			currentTransaction = null;
		//discard xt
	}

	public int getTransactionTimeout()
	{
		return transactionTimeout;
	}

	public boolean getTransacted()
	throws JMSException
	{
		if (currentTransaction != null)
			return true;
		else
			return super.getTransacted();
	}

	public boolean
			setTransactionTimeout(int i)
	{
		// Always accepts the value; only getTransactionTimeout reads it here.
		transactionTimeout = i;
		return true;
	}

	public boolean equals(Object obj1, Object obj2)
	{
		try
		{
			Xid xid = (Xid) obj1;
			Xid xid1 = (Xid) obj2;

			byte abyte0[] = xid.getGlobalTransactionId();
			byte abyte1[] = xid1.getGlobalTransactionId();

			// Two Xids are equal only when global ids, branch qualifiers and format ids all match;
			// non-Xid arguments fall back to obj1.equals(obj2).
			if (abyte0.length != abyte1.length)
				return false;
			int i = 0;
			do
			{
				if (i >= abyte0.length)
					break;
				if (abyte0[i] != abyte1[i])
					return false;
				i++;
			}
			while (true);

			abyte0 = xid.getBranchQualifier();
			abyte1 = xid1.getBranchQualifier();

			if (abyte0.length != abyte1.length)
				return false;
			int j = 0;
			do
			{
				if (j >= abyte0.length)
					break;
				if (abyte0[j] != abyte1[j])
					return false;
				j++;
			}
			while (true);

			if (xid.getFormatId() != xid1.getFormatId())
				return false;
			else
				return true;
		}
		catch (ClassCastException exception)
		{
			return obj1.equals(obj2);
		}
	}

	/**
	 * Extends the Session by Transactional features
	 */

	public void addTransactedMessage(DorbevelMessage msg)
	{
		if (currentTransaction != null)
		{
			// The message list is created on the first transacted message.
			if (currentTransaction.messages == null)
				currentTransaction.messages = new ArrayList();
			currentTransaction.messages.add(msg);
		}
		else
		{
			super.addTransactedMessage(msg);
		}
	}

	public void addAcknowledgedMessage(DorbevelMessage msg)
	{
		if (currentTransaction != null)
		{
			currentTransaction.addAcknowledgedMessage(msg);
		}
		else
		{
			super.addAcknowledgedMessage(msg);
		}
	}

	public synchronized void start(Xid xid, int flags)
	{
		// Flags are ignored; the new transaction replaces the current one and any entry stored
		// under an equal xid.
		currentTransaction = new XidTransaction(xid);
		xidTransactions.put(xid, currentTransaction);
	}

	public void commit()
	throws JMSException
	{
		if (currentTransaction != null)
			throw new TransactionInProgressException
			("Currently in a global XA transaction");
		super.commit();
	}

	/**
	 * Xid-based COMMIT => Xa
	 * Send all messages that are assigned with the xid.
	 */
	public synchronized void commit(Xid xid, boolean onePhase)
	throws XAException
	{
		// The transaction is removed before sending, so a send failure still leaves it forgotten.
		XidTransaction xt = (XidTransaction)xidTransactions.remove(xid);
		if (xt == null)
			// unknown transaction
			throw new XAException(XAException.XAER_INVAL);
		if (xt == currentTransaction)
			currentTransaction = null;
		try
		{
			if (xt.messages != null)
				sendBatch(xt.messages, true);
			//discard xt
		}
		catch (JMSException je)
		{
			// Send errors are reported as an XAException wrapping the JMSException.
			throw new MarshallingXAException("Error sending JMS-messages", je);
		}
	}
}
