/*
 * Exposes an XAQueueSession as a plain QueueSession. Receivers and senders are created on the XA
 * session's queue session and wrapped in checked versions that hold this session. Browsers,
 * temporary queues and queues are returned unwrapped. enlistCurrentTransaction joins the session's
 * XAResource to the calling thread's transaction and tracks which transaction it joined.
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

public class TransactionalQueueSession extends SessionWrapper
  implements QueueSession

{
  private ApplicationServerTransaction transaction;
  private XAQueueSession xaQueueSession;

  public QueueReceiver createReceiver(Queue queue)
    throws JMSException
  {
    return new CheckedQueueReceiver(this, this.xaQueueSession.getQueueSession().createReceiver(queue));
  }

  public QueueReceiver createReceiver(Queue queue, String messageSelector)
    throws JMSException
  {
    return new CheckedQueueReceiver(this, this.xaQueueSession.getQueueSession().createReceiver(queue, messageSelector));
  }

  public QueueSender createSender(Queue queue)
    throws JMSException
  {
    return new CheckedQueueSender(this, this.xaQueueSession.getQueueSession().createSender(queue));
  }

  public QueueBrowser createBrowser(Queue queue)
    throws JMSException
  {
    return this.xaQueueSession.getQueueSession().createBrowser(queue);
  }

  public QueueBrowser createBrowser(Queue queue, String messageSelector)
    throws JMSException
  {
    return this.xaQueueSession.getQueueSession().createBrowser(queue, messageSelector);
  }

  public TemporaryQueue createTemporaryQueue()
    throws JMSException
  {
    return this.xaQueueSession.getQueueSession().createTemporaryQueue();
  }

  public Queue createQueue(String queueName)
    throws JMSException
  {
    return this.xaQueueSession.getQueueSession().createQueue(queueName);
  }

  /**
   * Enlists this session's XAResource in the calling thread's transaction, once per transaction:
   * the transaction field remembers the one it was last enlisted in.
   */
  public void enlistCurrentTransaction()
    throws JMSException
  {
    ThreadState state = ThreadState.getCurrentState();
    // Prints the thread's transaction only when JmsServer.debug is on.
    if (JmsServer.debug) System.out.println(new StringBuffer("Transaction: ").append(state.transaction).toString());

    // Nothing to do while the thread is still in the transaction already joined.
    if (state.transaction != this.transaction) {
      if (state.transaction == null) {
        // With no transaction on the thread, the remembered one is cleared, so any later
        // transaction enlists again.
        this.transaction = null;
      }
      else
        try {
          state.transaction.enlistResource(this.xaQueueSession.getXAResource());
          // Recorded only after enlistResource succeeds, so a failed attempt is retried on the
          // next call.
          this.transaction = state.transaction;
        } catch (RollbackException e) {
          // Both failures become a JMSException carrying only the original message text.
          throw new JMSException(new StringBuffer("Transaction was rolled back while adding XAResource: ").append(e.getMessage()).toString());
        } catch (SystemException e) {
          throw new JMSException(new StringBuffer("System error while adding XAResource: ").append(e.getMessage()).toString());
        }
    }
  }

  public TransactionalQueueSession(XAQueueSession xaQueueSession)
  {
    // The superclass also receives the XA session; this class keeps its own reference for the
    // queue and XA views.
    super(xaQueueSession);
    this.xaQueueSession = xaQueueSession;
  }
}
