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

/**
 * Queue session over an XA session. Receivers and senders are wrapped with this session as owner;
 * browsers, temporary queues and queues come straight from the underlying session.
 */
public class TransactionalQueueSession extends SessionWrapper
  implements QueueSession

{
  private ApplicationServerTransaction transaction;
  private XAQueueSession xaQueueSession;

  public QueueReceiver createReceiver(Queue paramQueue)
    throws JMSException
  {
    return new CheckedQueueReceiver(this, this.xaQueueSession.getQueueSession().createReceiver(paramQueue));
  }

  public QueueReceiver createReceiver(Queue paramQueue, String paramString)
    throws JMSException
  {
    return new CheckedQueueReceiver(this, this.xaQueueSession.getQueueSession().createReceiver(paramQueue, paramString));
  }

  public QueueSender createSender(Queue paramQueue)
    throws JMSException
  {
    return new CheckedQueueSender(this, this.xaQueueSession.getQueueSession().createSender(paramQueue));
  }

  public QueueBrowser createBrowser(Queue paramQueue)
    throws JMSException
  {
    return this.xaQueueSession.getQueueSession().createBrowser(paramQueue);
  }

  public QueueBrowser createBrowser(Queue paramQueue, String paramString)
    throws JMSException
  {
    return this.xaQueueSession.getQueueSession().createBrowser(paramQueue, paramString);
  }

  public TemporaryQueue createTemporaryQueue()
    throws JMSException
  {
    return this.xaQueueSession.getQueueSession().createTemporaryQueue();
  }

  public Queue createQueue(String paramString)
    throws JMSException
  {
    return this.xaQueueSession.getQueueSession().createQueue(paramString);
  }

  /**
   * Enlists this session's XAResource in the calling thread's transaction, once per transaction:
   * the transaction field remembers the one it was last enlisted in.
   */
  public void enlistCurrentTransaction()
    throws JMSException
  {
    ThreadState localThreadState = ThreadState.getCurrentState();
    if (JmsServer.debug) System.out.println(new StringBuffer("Transaction: ").append(localThreadState.transaction).toString());

    if (localThreadState.transaction != this.transaction) {
      if (localThreadState.transaction == null) {
        this.transaction = null;
      }
      else
        try {
          // Rollback and system failures become JMSException carrying only the original message
          // text; the cause is not attached.
          localThreadState.transaction.enlistResource(this.xaQueueSession.getXAResource());
          this.transaction = localThreadState.transaction;
        } catch (RollbackException localRollbackException) {
          throw new JMSException(new StringBuffer("Transaction was rolled back while adding XAResource: ").append(localRollbackException.getMessage()).toString());
        } catch (SystemException localSystemException) {
          throw new JMSException(new StringBuffer("System error while adding XAResource: ").append(localSystemException.getMessage()).toString());
        }
    }
  }

  /**
   * The same XA session serves as the wrapper's delegate and as the source of the plain queue
   * session and the XAResource.
   */
  public TransactionalQueueSession(XAQueueSession paramXAQueueSession)
  {
    super(paramXAQueueSession);
    this.xaQueueSession = paramXAQueueSession;
  }
}
