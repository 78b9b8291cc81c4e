/*
 * Implements a JMS topic session that creates subscribers, publishers and topics, routes incoming
 * messages to its subscribers by topic name, and tracks transacted and unacknowledged messages.
 * Publishes go to the connection's sendMessage, or straight to the topic's deliver for temporary
 * topics. In transacted mode they are buffered in transactedMessages until commit sends them or
 * rollback discards them. Received but unacknowledged messages sit in the inherited
 * ackedMessages[0..ackedCount), which acknowledgeTracked, recover, commit and rollback drain,
 * either by dropping entries or by handing them back to subscribers as redelivered. Most state
 * changes are synchronized on the session, while close closes subscribers outside the lock from
 * snapshot copies.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelDestination;
import com.dorbevel.server.jms.DorbevelRemoteTemporaryTopic;
import com.dorbevel.server.jms.DorbevelTemporaryTopic;
import com.dorbevel.server.jms.DorbevelTopic;
import com.dorbevel.server.jms.DorbevelTopicConnection;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.jms.InvalidDestinationException;
import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;
import javax.jms.TemporaryTopic;
import javax.jms.Topic;
import javax.jms.TopicPublisher;
import javax.jms.TopicSession;
import javax.jms.TopicSubscriber;

/**
 * Provides access to an Orion server's JMS capability (topics)
 */
public class JmsTopicSession extends AbstractJmsSession
	implements TopicSession
{

	/**
	 * Typed as DorbevelTopicConnection, but also cast to BaseConnection for handler calls such as
	 * deliverBatch and closeChildSession.
	 */
	public DorbevelTopicConnection connection;	// our connection...

	/**
	 * Non-durable subscribers; addMessage casts every entry to TopicSubscriberImpl, so only that
	 * type may be added here.
	 */
	protected List subscribers = new ArrayList();
	/**
	 * Created lazily by the first createDurableSubscriber; close treats null the same as empty.
	 */
	protected List durableSubscribers = null;

	protected List temporaryTopics = new ArrayList();	// temporary topics created by this session

	/**
	 * Throws IllegalStateException unless transactedMessages is non-null, the marker of a
	 * transacted session also used by commit and close.
	 */
	public synchronized void rollback() throws JMSException
	{
		if (closed)
			throw new javax.jms.IllegalStateException("session is closed");
		if (JmsServer.debug)
			System.out.println("JMS: CLIENT: Handler " + ((BaseConnection) connection).connectionId + ": Session " + this.sessionId + ": Rollback: " + ackedCount + " " + txCount);
		if (transactedMessages != null)
		{
			transactedMessages.clear();
			if (ackedCount > 0)
			{
				for (int i=0; i<ackedCount; i++)
				{
					DorbevelMessage msg = ackedMessages[i];
					// A closed durable subscriber's message goes to the connection's deliverBatch
					// as the single-element range [i, i+1); an open one gets it back marked
					// redelivered. Other messages are re-routed by destination name through
					// addMessage.
					if (msg.consumer instanceof DurableTopicSubscriber)
					{
						if (((DurableTopicSubscriber) msg.consumer).closed)
							((BaseConnection) connection).deliverBatch(ackedMessages, i, i + 1, false);
						else
						{
							msg.markRedelivered();
							((DurableTopicSubscriber) msg.consumer).addMessage(msg, true);
						}
					}
					else
						addMessage(((DorbevelDestination) msg.destination).getName(), msg, true);
				}
				ackedCount = 0;
			}
			// txMessages[0..txCount) is returned with the per-consumer rules of rollbackMessages,
			// which also covers server subscribers.
			if (txCount > 0)
			{
				rollbackMessages(txMessages, 0, txCount);
				txCount = 0;
			}
		}
		else
			throw new javax.jms.IllegalStateException("This TopicSession is not transacted");
	}

	/**
	 * Returns messages[start..end) to their consumers: a closed durable subscriber goes through
	 * deliverBatch, a closed server subscriber through its consumer's recordMessage, and an open
	 * durable or server subscriber is re-queued marked redelivered. Anything else is re-routed by
	 * name. For example, start 2 and end 3 touch only messages[2].
	 */
	protected void rollbackMessages(DorbevelMessage[] messages, int start, int end) throws JMSException
	{
		for (int i=start; i<end; i++)
		{
			DorbevelMessage msg = messages[i];
			if (msg.consumer instanceof DurableTopicSubscriber)
			{
				if (((DurableTopicSubscriber) msg.consumer).closed)
					((BaseConnection) connection).deliverBatch(messages, i, i + 1, false);
				else
				{
					msg.markRedelivered();
					((DurableTopicSubscriber) msg.consumer).addMessage(msg, true);
				}
			}
			else if (msg.consumer instanceof ServerTopicSubscriber)
			{
				if (((ServerTopicSubscriber) msg.consumer).closed)
					((ServerTopicSubscriber) msg.consumer).getConsumer().recordMessage(messages[i]);
				else
				{
					msg.markRedelivered();
					((ServerTopicSubscriber) msg.consumer).addMessage(msg, true);
				}
			}
			else
				addMessage(((DorbevelDestination) msg.destination).getName(), msg, true);
		}
	}

	/**
	 * Acknowledges or rolls back the tracked unacknowledged messages,
	 * depending on whether acked is true or not; either all of them or
	 * only those matching the given message.
	 */
	public synchronized void acknowledgeTracked(DorbevelMessage msg, boolean acked, boolean all) throws JMSException
	{
		if (acked)
		{
			// In a transacted session an acknowledgement moves messages into the transaction
			// instead of dropping them, leaving commit or rollback to settle them.
			if (getTransacted())
			{
				if (all)
				{
					for (int i=0; i<ackedCount; i++)
						addTransactionMessage(ackedMessages[i]);
					ackedCount = 0;
				}
				else
				{
					for (int i=0; i<ackedCount; i++)
					{
						DorbevelMessage temp = ackedMessages[i];
						// Messages are matched by the idLow and idHigh pair, not by reference. The
						// arraycopy shifts the tail left one slot: with ackedCount 4 and a match
						// at i=1, entries 2..3 move to 1..2 and the count becomes 3.
						if (temp.idLow == msg.idLow && temp.idHigh == msg.idHigh)
						{
							addTransactionMessage(ackedMessages[i]);
							System.arraycopy(ackedMessages, i + 1, ackedMessages, i, ackedCount - (i + 1));
							ackedCount--;
						}
					}
				}
				return;
			}
			// A non-transacted single acknowledgement just removes the matching entry.
			if (!all)
			{
				for (int i=0; i<ackedCount; i++)
				{
					DorbevelMessage temp = ackedMessages[i];
					if (temp.idLow == msg.idLow && temp.idHigh == msg.idHigh)
					{
						System.arraycopy(ackedMessages, i + 1, ackedMessages, i, ackedCount - (i + 1));
						ackedCount--;
					}
				}
				return;
			}
			// Acknowledging all in non-transacted mode only resets the count; the array slots keep
			// their old references.
			ackedCount = 0;
		}
		else
		{
			if (!all)
			{
				if (JmsServer.debug)
					System.out.println("JMS: CLIENT: TopicSession rolling back specific message (" + ackedCount + ")");
				for (int i=0; i<ackedCount; i++)
				{
					DorbevelMessage temp = ackedMessages[i];
					if (temp.idLow == msg.idLow && temp.idHigh == msg.idHigh)
					{
						// The entry is rolled back before the arraycopy, because the shift would
						// move the next message into slot i.
						rollbackMessages(ackedMessages, i, i + 1);
						System.arraycopy(ackedMessages, i + 1, ackedMessages, i, ackedCount - (i + 1));
						ackedCount--;
					}
				}
				return;
			}
			// Rolls back the whole unacknowledged range, then empties it.
			rollbackMessages(ackedMessages, 0, ackedCount);
			ackedCount = 0;
		}
	}

	/**
	 * Delivers the transacted messages and hands the unacknowledged
	 * messages back to the subscribers.
	 *
	 * @exception JMSException on invocation failure
	 */
	public void commit() throws JMSException
	{
		// onStart is called before taking the session lock, and onStop in the outer finally, so
		// the pair stays balanced even when the commit throws.
		connection.onStart();
		try
		{
			synchronized (this)
			{
				if (closed)
					throw new javax.jms.IllegalStateException("session is closed");
				if (transactedMessages == null)
					throw new javax.jms.IllegalStateException("This TopicSession is not transacted");
				try
				{
					// The buffer is cleared even if delivery fails part way, so messages after the
					// failing one are not sent by a later commit.
					deliverMessages(transactedMessages, true);
				}
				finally
				{
					transactedMessages.clear();
				}
				// Unacknowledged received messages are re-routed to this session's subscribers as
				// redelivered. A null slot within the count raises NullPointerException naming its
				// position.
				if (ackedCount > 0)
				{
					for (int i=0; i<ackedCount; i++)
					{
						if (ackedMessages[i] == null)
							throw new NullPointerException("unacknowledged message was null at pos " + i);
						addMessage(((DorbevelDestination) ackedMessages[i].destination).getName(), ackedMessages[i], true);
					}
					ackedCount = 0;
				}
				txCount = 0;
			}
		}
		finally
		{
			connection.onStop();
		}
	}

	/**
	 * Sends each message in order, in-process for temporary topics and through the connection
	 * otherwise. An IOException stops the loop at that message and surfaces as JMSException
	 * "Disconnected".
	 */
	protected void deliverMessages(List list, boolean persistent) throws JMSException
	{
		for (int i=0; i<list.size(); i++)
		{
			DorbevelMessage msg = (DorbevelMessage) list.get(i);
			try
			{
				DorbevelDestination dest = (DorbevelDestination) msg.getJMSDestination();
				if (dest instanceof DorbevelTemporaryTopic)
					((DorbevelTemporaryTopic) dest).deliver(msg);
				else
					connection.sendMessage(dest, msg, persistent);
			}
			catch (IOException e)
			{
				throw new JMSException("Disconnected");
			}
		}
	}

	public synchronized void removeTemporaryTopic(DorbevelTemporaryTopic t) throws JMSException
	{
		if (closed)
			throw new javax.jms.IllegalStateException("session is closed");
		temporaryTopics.remove(t);
	}

	/**
	 * The superclass takes the transacted flag and acknowledge mode; the connection is stored
	 * afterwards.
	 */
	public JmsTopicSession(DorbevelTopicConnection conn, boolean transacted, int acknowledgeMode)
		throws JMSException
	{
		super(transacted, acknowledgeMode);
		this.connection = conn;
	}

	/**
	 * Checks closing rather than closed, so no subscriber can be added once close has begun. A
	 * temporary topic is accepted only from the session that created it, and remote temporary
	 * topics are always refused.
	 */
	public TopicSubscriber createSubscriber(Topic topic, String selector, boolean noLocal) throws InvalidDestinationException, InvalidSelectorException, JMSException
	{
		if (closing)
			throw new javax.jms.IllegalStateException("session is closed");
		if (topic == null)
			throw new javax.jms.InvalidDestinationException("topic cannot be null");
		if (topic instanceof DorbevelTopic)
		{
			TopicSubscriberImpl ret = new TopicSubscriberImpl(this, (DorbevelTopic) topic, selector, noLocal);
			subscribers.add(ret);
			return ret;
		}
		if (topic instanceof DorbevelTemporaryTopic)
		{
			if (((DorbevelTemporaryTopic) topic).session != this)
				throw new javax.jms.InvalidDestinationException("Temporary topic messages can only be consumed by the session that created the topic");
			TopicSubscriberImpl ret = new TopicSubscriberImpl(this, (DorbevelTemporaryTopic) topic, selector, noLocal);
			subscribers.add(ret);
			return ret;
		}
		if (topic instanceof DorbevelRemoteTemporaryTopic)
			throw new javax.jms.InvalidDestinationException("Temporary topic messages can only be consumed by the session that created the topic");
		throw new javax.jms.InvalidDestinationException("Invalid topic, not an Orion JMS Topic: " + topic);
	}

	/**
	 * Hands msg to each subscriber on a temporary topic with id topid. A subscriber that throws
	 * IllegalStateException is skipped. The destination is filled in only when unset, so the first
	 * match decides it.
	 */
	public synchronized void routeTemporaryMessage(int topid, DorbevelMessage msg)
	{
		if (subscribers == null)
			return;
		for (int i=0; i<subscribers.size(); i++)
		{
			AbstractTopicSubscriber subscriber = (AbstractTopicSubscriber) subscribers.get(i);
			try
			{
				if (subscriber.getTopic() instanceof DorbevelTemporaryTopic && ((DorbevelTemporaryTopic) subscriber.getTopic()).getTopicId() == topid)
				{
					if (subscriber instanceof TopicSubscriberImpl)
					{
						if (msg.getJMSDestination() == null)
							msg.setJMSDestination(((TopicSubscriberImpl) subscriber).getTopic());
						((TopicSubscriberImpl) subscriber).addMessage(msg, false);
					}
				}
			}
			catch (javax.jms.IllegalStateException is)
			{
				// subscriber is closed
			}
		}
	}

	/**
	 * Matches by hierarchical prefix: topic "a/b/c" reaches subscribers on "a/b/c" and "a/b",
	 * since the character at index 3 is '/', but topic "a/bc" does not reach "a/b". A closed
	 * session drops the message silently.
	 */
	public synchronized void addMessage(String topic, DorbevelMessage msg, boolean redelivered)
	{
		if (topic == null)
			throw new NullPointerException("topicName was null");
		if (closed)
			return;
		if (redelivered)
			msg.markRedelivered();
		msg.session = this;
		if (JmsServer.debug)
			System.out.println("TopicSession.addMessage: " + topic + ", " + msg + " (" + subscribers + ")");
		for (int i=0; i<subscribers.size(); i++)
		{
			TopicSubscriberImpl subscriber = (TopicSubscriberImpl) subscribers.get(i);
			if (JmsServer.debug)
				System.out.println("Subscriber topic: " +  ((AbstractTopicSubscriber) subscriber).destination.getName());	
			String subTopic = ((AbstractTopicSubscriber) subscriber).destination.getName();
			if (	topic.startsWith(subTopic)
				&&	(	subTopic.length() == topic.length()
					||	topic.charAt(subTopic.length()) == '/'
					)
					
			   )
			{
				// use the subscriber's topic on an exact match, otherwise
				// a topic for the published name
				if (msg.getJMSDestination() == null)
				{
					if (topic.equals(((AbstractTopicSubscriber) subscriber).destination.getName()))
						msg.setJMSDestination(((AbstractTopicSubscriber) subscriber).destination);
					else
						msg.setJMSDestination(new DorbevelTopic(topic, topic));
				}
				if (JmsServer.debug)
					System.out.println("Adding to subscriber "+ subscriber);
				// The same message object goes to every matching subscriber, so the destination
				// set at the first match stays for the rest.
				subscriber.addMessage(msg, redelivered);
			}
		}
	}

	/**
	 * Uses a null selector and noLocal false.
	 */
	public TopicSubscriber createDurableSubscriber(Topic topic, String name) throws InvalidDestinationException, JMSException
	{
		return createDurableSubscriber(topic, name, null, false);
	}

	public TopicSubscriber createDurableSubscriber(Topic topic, String name, String selector, boolean noLocal) throws InvalidDestinationException, InvalidSelectorException, JMSException
	{
		if (closed)
			throw new javax.jms.IllegalStateException("session is closed");
		if (topic == null)
			throw new javax.jms.InvalidDestinationException("topic cannot be null");
		if (!(topic instanceof DorbevelTopic))
			throw new javax.jms.InvalidDestinationException("Not an Orion JMS topic");
		// The connection creates the subscriber outside the session lock; only the list update is
		// synchronized.
		TopicSubscriber ret = connection.createSubscriber(this, (DorbevelTopic) topic, name, selector, noLocal);
		synchronized (this)
		{
			if (durableSubscribers == null)
				durableSubscribers = new ArrayList();
			durableSubscribers.add(ret);
		}
		return ret;
	}
	public TopicPublisher createPublisher(Topic topic) throws InvalidDestinationException, JMSException
	{
		if (closed)
			throw new javax.jms.IllegalStateException("session is closed");
		// A null topic is accepted and passed to the publisher as null.
		if (topic != null)
			if (!(topic instanceof DorbevelDestination))
				throw new javax.jms.InvalidDestinationException("Invalid topic, not an Orion JMS Topic: " + topic);
		return new TopicPublisherImpl(this, (DorbevelDestination) topic);
	}

	public void unsubscribe(String name) throws JMSException
	{
		if (closed)
			throw new javax.jms.IllegalStateException("session is closed");
		connection.removeDurable(name);
	}

	public Topic createTopic(String topic) throws JMSException
	{
		if (closed)
			throw new javax.jms.IllegalStateException("session is closed");
		// Passes null as the second constructor argument, whereas addMessage passes the topic name
		// twice.
		return new DorbevelTopic(topic, null);
	}

	public TemporaryTopic createTemporaryTopic() throws JMSException
	{
		if (closed)
			throw new javax.jms.IllegalStateException("session is closed");
		// Recorded so removeTemporaryTopic can drop it later.
		DorbevelTemporaryTopic ret = new DorbevelTemporaryTopic(this);
		temporaryTopics.add(ret);

		return ret;
	}

	public TopicSubscriber createSubscriber(Topic topic) throws InvalidDestinationException, JMSException
	{
		if (closing)
			throw new javax.jms.IllegalStateException("session is closed");
		if (topic == null)
			throw new javax.jms.InvalidDestinationException("topic cannot be null");
		if (topic instanceof DorbevelTopic)
		{
			TopicSubscriberImpl ret = new TopicSubscriberImpl(this, (DorbevelTopic) topic, null, false);
			subscribers.add(ret);
			return ret;
		}
		if (topic instanceof DorbevelTemporaryTopic)
		{
			if (((DorbevelTemporaryTopic) topic).session != this)
				throw new javax.jms.InvalidDestinationException("Temporary topic messages can only be consumed by the session that created the topic");
			TopicSubscriberImpl ret = new TopicSubscriberImpl(this, (DorbevelTemporaryTopic) topic, null, false);
			subscribers.add(ret);
			return ret;
		}
		if (topic instanceof DorbevelRemoteTemporaryTopic)
			throw new javax.jms.InvalidDestinationException("Temporary topic messages can only be consumed by the session that created the topic");
		throw new javax.jms.InvalidDestinationException("Invalid topic, not an Orion JMS Topic: " + topic);
	}

	/**
	 * A closed session still accepts persistent publishes. In transacted mode the original message
	 * object is buffered. A temporary topic receives a copy, while the connection is sent the
	 * original.
	 */
	void publish(DorbevelDestination dest, DorbevelMessage msg, boolean persistent) throws JMSException
	{
		if (closed && !persistent)
			throw new javax.jms.IllegalStateException("session is closed");
		if (JmsServer.debug)
			System.out.println("Publish II: " + msg + " to " + dest);
		msg.setJMSDestination(dest);
		if (getTransacted())
			recordTransacted(msg);
		else
		{
			try
			{
				if (dest instanceof DorbevelTemporaryTopic)
					((DorbevelTemporaryTopic) dest).deliver(msg.copy());
				else
					connection.sendMessage(dest, msg, persistent);
			}
			catch (IOException e)
			{
				throw new JMSException("Disconnected");
			}
		}
	}

	public void close() throws JMSException
	{
		List toClose;
		List durables;
		synchronized(this)
		{
			// Setting closing first makes a second close return at once and makes createSubscriber
			// refuse.
			if (closing)
				return;
			closing = true;

			if (subscribers.isEmpty())
				toClose = Collections.EMPTY_LIST;
			else
				toClose = new ArrayList(subscribers);
		
			if ((durableSubscribers == null) || durableSubscribers.isEmpty())
				durables = Collections.EMPTY_LIST;
			else
				durables = new ArrayList(durableSubscribers);
		}
		// Subscribers are closed from copies outside the lock, so the session's lists may change
		// while this runs.
		for (int i=0; i<toClose.size(); i++)
			((TopicSubscriberImpl) toClose.get(i)).close();
		for (int i=0; i<durables.size(); i++)
			((TopicSubscriber) durables.get(i)).close();
		synchronized (this)
		{
			wakeWaiters();
			if (closed)
				return;
			// Runs only while closed is still false, which the check above ensures, since rollback
			// throws on a closed session.
			if (transactedMessages != null)
				rollback();
			super.close();
			((BaseConnection) connection).closeChildSession(this);
		}
	}

	/**
	 * Reports closed, not closing, so it is false while close is still in progress.
	 */
	public boolean isClosed()
	{
		return closed;
	}

	public void dropDurableSubscription(String name) throws JMSException
	{
		if (closed)
			throw new javax.jms.IllegalStateException("session is closed");
		connection.deleteSubscriber(name);
	}

	/**
	 * Valid only in transacted mode, where transactedMessages is non-null; publish calls it only
	 * after getTransacted().
	 */
	public void recordTransacted(DorbevelMessage msg)
	{
		transactedMessages.add(msg);
	}

	/**
	 * Allowed only for non-transacted sessions; every unacknowledged message is re-routed as
	 * redelivered and the range is emptied.
	 */
	public void recover() throws JMSException
	{
		if (closed)
			throw new javax.jms.IllegalStateException("session is closed");
		if (getTransacted())
			throw new javax.jms.IllegalStateException("Illlegal to call recover() for sessions in transacted mode");

		synchronized (this)
		{
			for (int i=0; i<ackedCount; i++)
				addMessage(((DorbevelDestination) ackedMessages[i].destination).getName(), ackedMessages[i], true);
			ackedCount = 0;
		}
	}

	public BaseConnection getHandler()
	{
		return connection;
	}
}
