/*
 * Sends JMS messages to the destination given at construction, through the cluster messenger last
 * passed to handleEvent.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.Message;

abstract public class AbstractJmsSender
  implements MessageHandler
{
  protected ClusterMessenger messageSink;
  protected String destination;

  public void handleEvent(ClusterMessenger cm)
  {
    messageSink = cm;
  }

  public void send(Message msg)
    throws JMSException
  {
    // Needs handleEvent to have run first; until then messageSink is null.
    messageSink.sendMessage(msg, destination);
  }
  protected AbstractJmsSender(String destination) {
      this.destination = destination;
  }
}
