/*
 * Queue session that passes queue, temporary queue and browser creation straight to the queue
 * session of a wrapped XA session. Receivers and senders come back wrapped with a reference to
 * this object. enlistTransaction joins the XA resource to the current thread's transaction and
 * remembers it, so repeat calls under the same transaction do nothing.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;
import javax.jms.XAQueueSession;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

public class ApplicationQueueSession extends SessionWrapper implements QueueSession {
	private XAQueueSession xaSession;
	/**
	 * Transaction the XA resource last joined, or null. It is compared by identity with the
	 * thread's current transaction.
	 */
	private ApplicationServerTransaction transaction;
	
	public Queue createQueue(String string) throws JMSException {
		return xaSession.getQueueSession().createQueue(string);
	}

	public ApplicationQueueSession(XAQueueSession xaSession) {
		super(xaSession);
		this.xaSession=xaSession;
	}

	public TemporaryQueue createTemporaryQueue() throws JMSException {
		return xaSession.getQueueSession().createTemporaryQueue();
	}

	public QueueReceiver createReceiver(Queue queue) throws JMSException {
		return new QueueReceiverWrapper(this,xaSession.getQueueSession().createReceiver(queue));
	}

	public QueueReceiver createReceiver(Queue queue,String string) throws JMSException {
		return new QueueReceiverWrapper(this,xaSession.getQueueSession().createReceiver(queue,string));
	}

	public QueueBrowser createBrowser(Queue queue) throws JMSException {
		return xaSession.getQueueSession().createBrowser(queue);
	}

	public QueueBrowser createBrowser(Queue queue,String string) throws JMSException {
		return xaSession.getQueueSession().createBrowser(queue,string);
	}

	/**
	 * There are three cases. If the thread's transaction is the remembered one, nothing happens.
	 * If the thread has none, the memory is cleared. If it differs, the resource is enlisted and
	 * only then remembered, so a failed enlistment is tried again on the next call. Rollback and
	 * system errors are rethrown as JMSException carrying the cause's message.
	 */
	public void enlistTransaction() throws JMSException {
		ThreadState threadState=ThreadState.getCurrentState();
		
		if(JmsServer.debug)
			System.out.println("Transaction: "+threadState.transaction);

		if(threadState.transaction!=transaction) {
			if(threadState.transaction==null) {
				transaction=null;
			}
			else {
				try {
					threadState.transaction.enlistResource(xaSession.getXAResource());
					transaction=threadState.transaction;
				}
				catch(RollbackException e) {
					throw new JMSException("Transaction was rolled back while adding XAResource: "+e.getMessage());
				}
				catch(SystemException e) {
					throw new JMSException("System error while adding XAResource: "+e.getMessage());
				}
			}
		}
	}
	
	public QueueSender createSender(Queue queue) throws JMSException {
		return new QueueSenderWrapper(this,xaSession.getQueueSession().createSender(queue));
	}
}
