/*
 * Presents a JMS queue as a message repository: deliver puts a message back into the repository
 * flagged as redelivered, and the queue supplies the name.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelQueue;

import javax.jms.JMSException;

public class QueueDestination extends MessageRepository 
{
  protected DorbevelQueue queue;
  
  public DorbevelQueue getQueue()
  {
    return queue;
  }
  
  public void deliver(MessageImpl message) throws JMSException
  {
    if (JmsServer.debug) 
      System.out.println("JMS: SERVER: Queue "+queue.getQueueName()+": Rolling back message "+message.idLow);

    // Flag is set before enqueue so the message already carries it once it is back in the
    // repository.
    message.markRedelivered();

    enqueue(message);

    if (JmsServer.debug) 
      System.out.println("JMS: SERVER: Queue "+queue.getQueueName()+": Rolling back message "+message.idLow+" post: Queue contents: "+messages);
  }
  
  public String getName()
  {
    return queue.getQueueName();
  }
  
  public QueueDestination(JmsServer server, DorbevelQueue queue) 
  {
    super(server);    
    this.queue = queue;
  }
}
