package com.dorbevel;

import com.dorbevel.server.ApplicationServerTransaction;
import com.dorbevel.server.ThreadState;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XATopicSession;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

/**
 * Topic session over an XA session. Subscribers, durable ones included, and publishers are wrapped
 * in debug wrappers owned by this session; temporary topics, topics and unsubscribe go straight to
 * the underlying session.
 */
public class TransactionalTopicSession extends SessionWrapper
  implements TopicSession

{
  private ApplicationServerTransaction transaction;
  private XATopicSession xaTopicSession;

  public TopicSubscriber createDurableSubscriber(Topic paramTopic, String paramString)
    throws JMSException
  {
    return new DebugTopicSubscriber(this, this.xaTopicSession.getTopicSession().createDurableSubscriber(paramTopic, paramString));
  }

  public TopicSubscriber createDurableSubscriber(Topic paramTopic, String paramString1, String paramString2, boolean paramBoolean)
    throws JMSException
  {
    return new DebugTopicSubscriber(this, this.xaTopicSession.getTopicSession().createDurableSubscriber(paramTopic, paramString1, paramString2, paramBoolean));
  }

  public TopicSubscriber createSubscriber(Topic paramTopic)
    throws JMSException
  {
    return new DebugTopicSubscriber(this, this.xaTopicSession.getTopicSession().createSubscriber(paramTopic));
  }

  public TopicSubscriber createSubscriber(Topic paramTopic, String paramString, boolean paramBoolean)
    throws JMSException
  {
    return new DebugTopicSubscriber(this, this.xaTopicSession.getTopicSession().createSubscriber(paramTopic, paramString, paramBoolean));
  }

  public TopicPublisher createPublisher(Topic paramTopic)
    throws JMSException
  {
    return new DebugTopicPublisher(this, this.xaTopicSession.getTopicSession().createPublisher(paramTopic));
  }

  public TemporaryTopic createTemporaryTopic()
    throws JMSException
  {
    return this.xaTopicSession.getTopicSession().createTemporaryTopic();
  }

  public Topic createTopic(String paramString)
    throws JMSException
  {
    return this.xaTopicSession.getTopicSession().createTopic(paramString);
  }

  /**
   * Enlists this session's XAResource in the calling thread's transaction, once per transaction:
   * the transaction field remembers the one it was last enlisted in. Unlike the queue session,
   * nothing is printed.
   */
  public void enlistCurrentTransaction()
    throws JMSException
  {
    ThreadState localThreadState = ThreadState.getCurrentState();

    if (localThreadState.transaction != this.transaction) {
      if (localThreadState.transaction == null) {
        this.transaction = null;
      }
      else
        try {
          // Rollback and system failures become JMSException carrying only the original message
          // text; the cause is not attached.
          localThreadState.transaction.enlistResource(this.xaTopicSession.getXAResource());
          this.transaction = localThreadState.transaction;
        } catch (RollbackException localRollbackException) {
          throw new JMSException(new StringBuffer("Transaction was rolled back while adding XAResource: ").append(localRollbackException.getMessage()).toString());
        } catch (SystemException localSystemException) {
          throw new JMSException(new StringBuffer("System error while adding XAResource: ").append(localSystemException.getMessage()).toString());
        }
    }
  }

  public void unsubscribe(String paramString)
    throws JMSException
  {
    this.xaTopicSession.getTopicSession().unsubscribe(paramString);
  }

  /**
   * The same XA session serves as the wrapper's delegate and as the source of the plain topic
   * session and the XAResource.
   */
  public TransactionalTopicSession(XATopicSession paramXATopicSession)
  {
    super(paramXATopicSession);
    this.xaTopicSession = paramXATopicSession;
  }
}
