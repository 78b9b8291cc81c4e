/*
 * Exposes an XA queue session as a plain QueueSession. The queue factory methods delegate to the
 * session's inner QueueSession, and receivers and senders are wrapped together with this adapter.
 * enlistResource adds the session's XAResource to whichever transaction the current ContextHolder
 * reports. It remembers the last transaction enlisted, so repeated calls within one transaction
 * enlist only once. When the current context becomes null the remembered transaction is cleared,
 * so a later transaction triggers a fresh enlistment.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.Queue;
import javax.jms.QueueBrowser;
import javax.jms.QueueReceiver;
import javax.jms.QueueSender;
import javax.jms.QueueSession;
import javax.jms.TemporaryQueue;
import javax.jms.XAQueueSession;
import javax.jms.XASession;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

public class XaQueueSessionAdapter extends JmsSessionWrapper implements QueueSession {
  /**
   * Last transaction this session's XAResource was added to; enlistResource compares it by
   * identity.
   */
  private LocalTransaction enlistedTransaction;
  private XAQueueSession xaQueueSession;

  public XaQueueSessionAdapter(XAQueueSession session) {
    super(session);
    this.xaQueueSession = session;
  }

  public QueueReceiver createReceiver(Queue queue) throws JMSException {
    // The wrapper receives this adapter as well as the underlying receiver.
    return new JmsQueueReceiverWrapper(this, this.xaQueueSession.getQueueSession().createReceiver(queue));
  }

  public QueueReceiver createReceiver(Queue queue, String messageSelector) throws JMSException {
    return new JmsQueueReceiverWrapper(this, this.xaQueueSession.getQueueSession().createReceiver(queue, messageSelector));
  }

  public QueueSender createSender(Queue queue) throws JMSException {
    return new JmsQueueSenderWrapper(this, this.xaQueueSession.getQueueSession().createSender(queue));
  }

  public QueueBrowser createBrowser(Queue queue) throws JMSException {
    // Browsers are returned unwrapped, unlike receivers and senders.
    return this.xaQueueSession.getQueueSession().createBrowser(queue);
  }

  public QueueBrowser createBrowser(Queue queue, String messageSelector) throws JMSException {
    return this.xaQueueSession.getQueueSession().createBrowser(queue, messageSelector);
  }

  public TemporaryQueue createTemporaryQueue() throws JMSException {
    return this.xaQueueSession.getQueueSession().createTemporaryQueue();
  }

  public Queue createQueue(String queueName) throws JMSException {
    return this.xaQueueSession.getQueueSession().createQueue(queueName);
  }

  public void enlistResource() throws JMSException {
    // containerContext is the active transaction, or null when there is none.
    ContextHolder holder = ContextHolder.getCurrent();
    if(JmsServer.debug) {
      System.out.println("Transaction: " + holder.containerContext);
    }

    // Identity check: a context that is already recorded needs no further work.
    if(holder.containerContext != this.enlistedTransaction) {
      if(holder.containerContext == null) {
        this.enlistedTransaction = null;
      } else {
        try {
          holder.containerContext.enlistXAResource(((XASession)this.xaQueueSession).getXAResource());
          // Recorded only after enlistXAResource returns; if it throws, the old value stays and
          // the next call tries again.
          this.enlistedTransaction = (LocalTransaction)holder.containerContext;
        } catch (RollbackException e) {
          // Both transaction failures become a JMSException carrying only the original message
          // text, since this method declares only JMSException.
          throw new JMSException("Transaction was rolled back while adding XAResource: " + e.getMessage());
        } catch (SystemException e) {
          throw new JMSException("System error while adding XAResource: " + e.getMessage());
        }
      }
    }

  }
}
