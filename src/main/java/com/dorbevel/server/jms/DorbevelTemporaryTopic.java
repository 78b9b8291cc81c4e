/*
 * Temporary topic owned by a topic session. It keeps no messages itself and forwards each
 * delivered message to the session's temporary subscribers under its numeric id. Deleting flags
 * the topic and removes it from the session. Delivery fails once the topic is deleted or its
 * session is closed.
 */
package com.dorbevel.server.jms;

import com.dorbevel.ConnectionDestination;
import com.dorbevel.DorbevelTopicSession;
import com.dorbevel.JmsServer;
import com.dorbevel.MessageImpl;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

/**
 * Temporary topic implementation.
 *
 */
public class DorbevelTemporaryTopic extends ConnectionDestination implements TemporaryTopic
{
	/**
	 * Separate from the temporary queue counter, so a topic and a queue can share an id.
	 */
	private static int idCounter;

	private static synchronized int nextId()
	{
		return idCounter++;
	}

	public DorbevelTopicSession session;
	protected boolean deleted;

	public String getDestinationName()
	{
		return getTopicName();
	}

	public String getTopicName()
	{
		// Same handler:session:id hex layout as the temporary queue name.
		return new StringBuffer().append(Long.toHexString(session.connection.handlerId)).append(':').append(Integer.toString(session.sessionId,16)).append(':').append(Integer.toString(sessionId,16)).toString();
	}

	/**
	 * Delete this temporary Topic.
	 */
	synchronized public void delete() throws JMSException
	{
		deleted = true;

		session.removeTemporaryTopic(this);
	}

	public int getDestinationType()
	{
		return 4;
	}

	public void deliverMessage(MessageImpl msg) throws JMSException
	{
		if(JmsServer.debug)
			System.out.println("JMS: CLIENT: "+"Handler "+session.connection.handlerId+": Session "+session.sessionId+": Temporary topic "+sessionId+" received message "+msg.idLow);

		// Both checks run for each message, so a closed session stops delivery even if delete was
		// never called.
		if(deleted)
			throw new JMSException("Temporary topic was deleted");
		if(session.closed)
			throw new JMSException("Temporary topic was deleted (it's session was closed)");

		session.dispatchToTemporarySubscribers(sessionId,msg);
	}

	public DorbevelTemporaryTopic(DorbevelTopicSession session)
	{
		super(session.connection.handlerId,nextId());
		
		this.session = session;
	}
}
