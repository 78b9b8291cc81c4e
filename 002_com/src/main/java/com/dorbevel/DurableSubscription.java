package com.dorbevel;

import java.io.IOException;

import javax.jms.JMSException;

/**
 * Handles a durable subscription for a single consumer. A
 * consumer opens a durable subscription with a message
 * selector. A selector is applied to the messages that are
 * delivered to this subscription (NOT the messages that are
 * stored in the subscription from before). When the consumer
 * opens the subscription, we deliver all stored messages,
 * regardless of their selector.
 */

public class DurableSubscription extends DestinationBase
{
  /**
   * A remote connection and a local consumer are never attached together, so attaching a
   * connection drops the consumer first.
   */
  public synchronized void setConnection(RequestHandler connection)
    throws JMSException {
    if(connection != null) {
      try {
        setConsumer(null);
      } catch(JMSException e) {
        // Should never happen
      }
    }
    
    this.connection = connection;
    
    if(connection != null) {
      // Messages stored while detached are sent with code 2 before the open request, code 1, so
      // they reach the subscription before it opens.
      if(!pendingMessages.isEmpty()) {
        for(int i = 0; i < pendingMessages.size(); i++) {
          DorbevelMessage msg = (DorbevelMessage) pendingMessages.get(i);

          msg.queueHandle = this;

          // 2: save the message in the subscription
          connection.sendDurableTopicMessage(msg, (byte) 2, 
            subscriptionName);
        }
        
        pendingMessages.clear();
      }
      
      // 1: open the subscription
      connection.sendDurableTopicMessage(null, (byte) 1, 
        subscriptionName);
    }
  }

  public DurableTopicRegistry getDestination()  {
    return destination;
  }

  public DurableSubscription(JmsServer jmsServer, DurableTopicRegistry destination,
                             String clientId, String name, MessageSelector selector) {
    super(jmsServer);

    this.destination = destination;
    this.clientId = clientId;
    this.subscriptionName = name;
    this.selector = selector;
  }

  public void dispatch(DorbevelMessage message) throws JMSException {
    // The selector only filters newly dispatched messages. Pending messages replayed in
    // setConnection or setConsumer bypass it.
    if(selector != null && !selector.matches(message)) {
      // Messages not matching the selector are dropped.
      return;  
    }
    
    // An id of 0 means none is assigned yet, so a temporary id is given.
    if(message.messageId == 0) {
      message.messageId = applicationServer.nextTemporaryId();
    }

    DurableSubscriber consumer = this.consumer;
      
    // Locking the consumer keeps a close from interleaving. A closed consumer falls through to the
    // connection, then to storage.
    if(consumer != null) synchronized(consumer) {
     
      if(!consumer.closed) {
        consumer.addMessage(message, false); 
      
        return;
      }
    }
   
    RequestHandler connection = this.connection;
    
    if(connection != null && connection.running) {
      message.queueHandle = this;
      
      connection.sendDurableTopicMessage(message, (byte) 2, 
        subscriptionName);
      
      return;
    }
   
    super.dispatch(message);
  }

  public void deleteSubscription() throws JMSException {
    destination.removeSubscription(this);
    
    try {
      compact();
    } catch(IOException e) {
      throw new JMSException("IO error deleting subscription message storage: " + e.getMessage());
    }
  }

  public void deliver(DorbevelMessage msg) throws JMSException {
    dispatch(msg);  // Ensure message selectors are checked
  }
  
  public synchronized void setConsumer(DurableSubscriber consumer) throws JMSException {
    DurableSubscriber oldConsumer = this.consumer;
    
    // Attaching a consumer detaches any remote connection.
    if(consumer != null)
      setConnection(null);
    
    if(oldConsumer != null) {
      // The field is cleared before closing, so dispatch no longer hands messages to the old
      // consumer.
      this.consumer = null;
      
      try {
        oldConsumer.close();
      } catch(JMSException e) {
        // Can't do anything if closing doesn't work.
      }
    }
    
    this.consumer = consumer;
    
    if(consumer != null && pendingMessages != null && !pendingMessages.isEmpty()) {
      for(int i = 0; i < pendingMessages.size(); i++) {
        consumer.addMessage((DorbevelMessage) pendingMessages.get(i), false);
      }
      
      pendingMessages.clear();
    }
  }
  
  public DurableSubscriber getConsumer() {
    return this.consumer;
  }
  
  public String getClientId() {
    return clientId;
  }
  
  public String getSubscriptionName() {
    return subscriptionName;
  }

  private DurableTopicRegistry destination;
  private String clientId, subscriptionName;
  private DurableSubscriber consumer;
  private RequestHandler connection;
  private MessageSelector selector;
}
