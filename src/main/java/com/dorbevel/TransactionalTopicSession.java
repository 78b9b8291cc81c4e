/*
 * Exposes an XATopicSession as a plain TopicSession. Subscribers, durable or not, and publishers
 * are created on the XA session's topic session and wrapped in debug versions that hold this
 * session. Temporary topics, topics and unsubscribe go straight to the underlying session without
 * wrapping. enlistCurrentTransaction joins the session's XAResource to the calling thread's
 * transaction and remembers which one it joined, so repeated calls in the same transaction enlist
 * only once.
 */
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

public class TransactionalTopicSession extends SessionWrapper
  implements TopicSession

{
  private ApplicationServerTransaction transaction;
  private XATopicSession xaTopicSession;

  public TopicSubscriber createDurableSubscriber(Topic topic, String name)
    throws JMSException
  {
    // A durable subscription is identified by name on the underlying session, and unsubscribe with
    // that same name removes it.
    return new DebugTopicSubscriber(this, this.xaTopicSession.getTopicSession().createDurableSubscriber(topic, name));
  }

  public TopicSubscriber createDurableSubscriber(Topic topic, String name, String messageSelector, boolean noLocal)
    throws JMSException
  {
    return new DebugTopicSubscriber(this, this.xaTopicSession.getTopicSession().createDurableSubscriber(topic, name, messageSelector, noLocal));
  }

  public TopicSubscriber createSubscriber(Topic topic)
    throws JMSException
  {
    return new DebugTopicSubscriber(this, this.xaTopicSession.getTopicSession().createSubscriber(topic));
  }

  public TopicSubscriber createSubscriber(Topic topic, String messageSelector, boolean noLocal)
    throws JMSException
  {
    return new DebugTopicSubscriber(this, this.xaTopicSession.getTopicSession().createSubscriber(topic, messageSelector, noLocal));
  }

  public TopicPublisher createPublisher(Topic topic)
    throws JMSException
  {
    return new DebugTopicPublisher(this, this.xaTopicSession.getTopicSession().createPublisher(topic));
  }

  public TemporaryTopic createTemporaryTopic()
    throws JMSException
  {
    return this.xaTopicSession.getTopicSession().createTemporaryTopic();
  }

  public Topic createTopic(String topicName)
    throws JMSException
  {
    return this.xaTopicSession.getTopicSession().createTopic(topicName);
  }

  /**
   * Enlists this session's XAResource in the calling thread's transaction, once per transaction:
   * the transaction field remembers the one it was last enlisted in. Unlike the queue session,
   * nothing is printed.
   */
  public void enlistCurrentTransaction()
    throws JMSException
  {
    ThreadState state = ThreadState.getCurrentState();

    // Nothing to do while the thread is still in the transaction already joined.
    if (state.transaction != this.transaction) {
      if (state.transaction == null) {
        // With no transaction on the thread, the remembered one is cleared, so any later
        // transaction enlists again.
        this.transaction = null;
      }
      else
        try {
          state.transaction.enlistResource(this.xaTopicSession.getXAResource());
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

  public void unsubscribe(String name)
    throws JMSException
  {
    // Passed through unwrapped to the underlying topic session.
    this.xaTopicSession.getTopicSession().unsubscribe(name);
  }

  public TransactionalTopicSession(XATopicSession xaTopicSession)
  {
    super(xaTopicSession);
    // The superclass also receives the XA session; this class keeps its own reference for the
    // topic and XA views.
    this.xaTopicSession = xaTopicSession;
  }
}
