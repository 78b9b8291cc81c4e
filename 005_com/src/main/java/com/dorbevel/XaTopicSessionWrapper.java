/*
 * Presents an XA topic session as a plain TopicSession by forwarding each topic operation to the
 * session from getTopicSession. Created subscribers and publishers are wrapped with a reference
 * back to this wrapper, while topics and temporary topics are returned unwrapped. enlistXAResource
 * ties the session's XAResource to the transaction context of the current ContextHolder and
 * remembers that context, so the resource is not enlisted twice in one context.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;
import javax.jms.XASession;
import javax.jms.XATopicSession;
import javax.transaction.RollbackException;
import javax.transaction.SystemException;

public class XaTopicSessionWrapper extends JmsSessionWrapper
  implements TopicSession
{
  /**
   * Context the XAResource was last enlisted in, or null when there is none.
   */
  private LocalTransaction transactionResource;
  private XATopicSession xaTopicSession;

  public XaTopicSessionWrapper(XATopicSession paramXATopicSession)
  {
    super(paramXATopicSession);
    this.xaTopicSession = paramXATopicSession;
  }

  public TopicSubscriber createDurableSubscriber(Topic paramTopic, String paramString)
    throws JMSException
  {
    return new TopicSubscriberWrapper(this, this.xaTopicSession.getTopicSession().createDurableSubscriber(paramTopic, paramString));
  }

  public TopicSubscriber createDurableSubscriber(Topic paramTopic, String paramString1, String paramString2, boolean paramBoolean)
    throws JMSException
  {
    return new TopicSubscriberWrapper(this, this.xaTopicSession.getTopicSession().createDurableSubscriber(paramTopic, paramString1, paramString2, paramBoolean));
  }

  public TopicSubscriber createSubscriber(Topic paramTopic)
    throws JMSException
  {
    return new TopicSubscriberWrapper(this, this.xaTopicSession.getTopicSession().createSubscriber(paramTopic));
  }

  public TopicSubscriber createSubscriber(Topic paramTopic, String paramString, boolean paramBoolean)
    throws JMSException
  {
    return new TopicSubscriberWrapper(this, this.xaTopicSession.getTopicSession().createSubscriber(paramTopic, paramString, paramBoolean));
  }

  public TopicPublisher createPublisher(Topic paramTopic)
    throws JMSException
  {
    return new TopicPublisherWrapper(this, this.xaTopicSession.getTopicSession().createPublisher(paramTopic));
  }

  public TemporaryTopic createTemporaryTopic() throws JMSException {
    return this.xaTopicSession.getTopicSession().createTemporaryTopic();
  }

  public Topic createTopic(String paramString) throws JMSException {
    return this.xaTopicSession.getTopicSession().createTopic(paramString);
  }

  /**
   * Compares by identity with the remembered context: the same context returns at once, no context
   * clears the record, and a new context enlists the resource. The context is recorded only after
   * enlistment succeeds, so a failed attempt is tried again on the next call.
   */
  public void enlistXAResource()
    throws JMSException
  {
    ContextHolder localContextHolder = ContextHolder.getCurrent();
    if (localContextHolder.containerContext == this.transactionResource)
      return;
    if (localContextHolder.containerContext == null)
      this.transactionResource = null;
    else
      try {
        // The cast holds because XATopicSession extends XASession.
        localContextHolder.containerContext.enlistXAResource(((XASession)this.xaTopicSession).getXAResource());
        this.transactionResource = localContextHolder.containerContext;
      } catch (RollbackException localRollbackException) {
        // Only the message is carried over; the transaction exception is not attached as the
        // cause.
        throw new JMSException("Transaction was rolled back while adding XAResource: " + localRollbackException.getMessage());
      } catch (SystemException localSystemException) {
        throw new JMSException("System error while adding XAResource: " + localSystemException.getMessage());
      }
  }

  public void unsubscribe(String paramString) throws JMSException {
    this.xaTopicSession.getTopicSession().unsubscribe(paramString);
  }
}
