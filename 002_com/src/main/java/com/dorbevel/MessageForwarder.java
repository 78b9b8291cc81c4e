/*
 * Abstract listener that forwards messages to a fixed destination through the ClusterMessenger
 * received in onContextSet, so send needs that call to have run first.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.Message;

public abstract class MessageForwarder implements ClusterMessageListener
{
  protected ClusterMessenger target;
  protected String destination;
  
  protected MessageForwarder(String destination)
  {
    this.destination = destination;
  }

  public void send(Message message) throws JMSException
  {
    this.target.sendMessage(message, this.destination);
  }

  public void onContextSet(com.dorbevel.ClusterMessenger messenger)
  {
    this.target = messenger;
  }

  public abstract void onMessage(Message message) throws JMSException;
}
