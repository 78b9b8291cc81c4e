/*
 * Callback for cluster JMS messages, plus notice of the messenger delivering them.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.Message;

public interface ClusterMessageListener {
	public void onMessage(Message message) throws JMSException;
	public void onContextSet(ClusterMessenger m);
}
