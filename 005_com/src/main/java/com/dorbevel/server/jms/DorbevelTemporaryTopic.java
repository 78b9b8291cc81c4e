/*
 * Temporary topic tied to one topic session. It builds its name from the connection, the session
 * and its own id, and passes each delivered message to its session for routing. Delivery is
 * refused once the topic is deleted or the session is closed.
 */
package com.dorbevel.server.jms;

import com.dorbevel.ConnectionMessage;
import com.dorbevel.DorbevelMessage;
import com.dorbevel.JmsServer;
import com.dorbevel.JmsTopicSession;

import javax.jms.JMSException;
import javax.jms.TemporaryTopic;

public class DorbevelTemporaryTopic extends ConnectionMessage
  implements TemporaryTopic
{
  /**
   * Incremented at each construction; its value before the increment is passed to the superclass
   * constructor.
   */
  private static int instanceCount;
  public JmsTopicSession session;
  protected boolean deleted;

  public DorbevelTemporaryTopic(JmsTopicSession session)
  {
    super(session.connection.connectionId, instanceCount++);
    this.session = session;
  }

  public String getTopicName()
  {
    // Same hexadecimal format as temporary queue names, for example "ff:a:1".
    return (new StringBuffer(String.valueOf(Long.toHexString(this.session.connection.connectionId)))).append(':').append(Integer.toString(this.session.sessionId, 16)).append(':').append(Integer.toString(super.messageId, 16)).toString();
  }

  public synchronized void delete()
    throws JMSException
  {
    // Marked deleted before it leaves the session, so any later deliver throws.
    this.deleted = true;
    this.session.removeTemporaryTopic(this);
  }

  public int getDestinationType()
  {
    return 4;
  }

  public void deliver(DorbevelMessage message)
    throws JMSException
  {
    if (JmsServer.debug)
    {
      System.out.println((new StringBuffer("JMS: CLIENT: Handler ")).append(this.session.connection.connectionId).append(": Session ").append(this.session.sessionId).append(": Temporary topic ").append(super.messageId).append(" received message ").append(message.idLow).toString());
    }

    if (this.deleted) {
      throw new JMSException("Temporary topic was deleted");
    }
    if (this.session.closed) {
      throw new JMSException("Temporary topic was deleted (it's session was closed)");
    }
    // The session routes the message by this topic's messageId.
    this.session.routeTemporaryMessage(super.messageId, message);
  }
}
