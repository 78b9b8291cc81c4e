/*
 * Callback contract with two entry points: onMessage receives a JMS Message and may throw
 * JMSException, and handleEvent receives a ClusterMessenger.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.Message;

public abstract interface MessageHandler
{
  public abstract void onMessage(Message message)
    throws JMSException;

  public abstract void handleEvent(ClusterMessenger messenger);
}
