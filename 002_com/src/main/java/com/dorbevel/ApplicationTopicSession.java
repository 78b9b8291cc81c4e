/*
 * Topic session that passes topic creation, temporary topics and unsubscribe straight to the topic
 * session of a wrapped XA session. Publishers and subscribers, durable or not, come back wrapped
 * with a reference to this object. enlistTransaction ties the XA resource to the calling thread's
 * transaction, keeping the last one so it is not enlisted twice in a row.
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

public class ApplicationTopicSession extends SessionWrapper implements TopicSession {
	private XATopicSession xaSession;
	/**
	 * Transaction the XA resource last joined, or null. A thread holding a different transaction
	 * triggers a new enlistment.
	 */
	private ApplicationServerTransaction transaction;

	public TopicPublisher createPublisher(Topic topic) throws JMSException {
		return new TopicPublisherWrapper(this,xaSession.getTopicSession().createPublisher(topic));
	}

	public Topic createTopic(String string) throws JMSException {
		return xaSession.getTopicSession().createTopic(string);
	}

	public ApplicationTopicSession(XATopicSession xaSession) {
		super(xaSession);
		this.xaSession=xaSession;
	}

	public void unsubscribe(String string) throws JMSException {
		xaSession.getTopicSession().unsubscribe(string);
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException {
		return xaSession.getTopicSession().createTemporaryTopic();
	}

	/**
	 * Same steps as the queue session, without debug output. With thread transaction T1 and
	 * nothing remembered, the resource is enlisted and T1 kept. A second call under T1 returns at
	 * once. A call with no transaction resets the memory to null, so a later call under T1 enlists
	 * again.
	 */
	@Override
	public void enlistTransaction() throws JMSException {
		ThreadState threadState=ThreadState.getCurrentState();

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

	public TopicSubscriber createSubscriber(Topic topic) throws JMSException {
		return new TopicSubscriberWrapper(this,xaSession.getTopicSession().createSubscriber(topic));
	}

	public TopicSubscriber createSubscriber(Topic topic,String name,boolean bool) throws JMSException {
		return new TopicSubscriberWrapper(this,xaSession.getTopicSession().createSubscriber(topic,name,bool));
	}

	public TopicSubscriber createDurableSubscriber(Topic topic,String name) throws JMSException {
		return new TopicSubscriberWrapper(this,xaSession.getTopicSession().createDurableSubscriber(topic,name));
	}

	public TopicSubscriber createDurableSubscriber(Topic topic,String name,String name2,boolean bool) throws JMSException {
		return new TopicSubscriberWrapper(this,xaSession.getTopicSession().createDurableSubscriber(topic,name,name2,bool));
	}
}
