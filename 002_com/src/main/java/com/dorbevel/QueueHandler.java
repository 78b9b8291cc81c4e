/*
 * Binds a server queue to the generic destination dispatch logic and puts rolled-back messages
 * back into circulation.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueue;

import javax.jms.JMSException;

public class QueueHandler
  extends DestinationBase {
  protected DorbevelQueue queue;
  public QueueHandler(JmsServer server, DorbevelQueue queue) {
    super(server);
    this.queue = queue;
  }
  public void rollbackMessage(DorbevelMessage m)
    throws JMSException {
    if (JmsServer.debug)
      System.out.println("JMS: SERVER: Queue " + queue.getQueueName() +
                         ": Rolling back message " + m.messageId);
    // The delivery count is raised before redispatch so the message carries one more delivery
    // attempt when it is handed out again.
    m.incrementDeliveryCount();
    dispatch(m);
    if (JmsServer.debug)
      System.out.println("JMS: SERVER: Queue " + queue.getQueueName() +
                         ": Rolling back message " + m.messageId +
                         " post: Queue contents: " + messages);
  }
  public String getQueueName() {
    return queue.getQueueName();
  }
  public DorbevelQueue getQueue() {
    return queue;
  }
}
