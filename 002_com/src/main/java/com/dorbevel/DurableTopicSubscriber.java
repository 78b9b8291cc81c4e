/*
 * Extends the local topic subscriber with a subscription name and an end-of-messages marker. A
 * null passed to addMessage sets the marker and wakes waitForMessages, which the inherited receive
 * methods call before they take from pendingMessages. close releases the client id and passes any
 * still-queued messages to acknowledgeMessages before the inherited close clears the queue.
 */
package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTopic;

import java.util.List;

import javax.jms.InvalidSelectorException;
import javax.jms.JMSException;

public
class DurableTopicSubscriber extends LocalTopicSubscriber {
  private String subscriptionName;

  private boolean endOfMessages;
  /**
   * Queued messages are copied and acknowledged before super.close, which clears pendingMessages.
   * The finally block ensures that the inherited close runs even if releasing the name or
   * acknowledging throws.
   */
  public synchronized
  void close()
    throws JMSException
  {
    if (JmsServer.debug) {
      System.out.println("JMS: CLIENT: " + this.subscriptionName + 
			 ".close() (" + this.pendingMessages.size() + ")");
    }
    
    try {
      session.connection.ignoreClientId(this.subscriptionName);
      if (!pendingMessages.isEmpty()) {
        DorbevelMessage msgs[] = (DorbevelMessage[])
            pendingMessages.toArray(
                new DorbevelMessage[pendingMessages.size()]);
        session.connection.acknowledgeMessages(msgs, 0, msgs.length, false);
      }
    }
    finally {
      super.close();
    }
  }




  public
  DurableTopicSubscriber(DorbevelTopicSession session,
                         DorbevelTopic topic,
                         String selector,
                         boolean ignoreLocal,
                         String name) 
    throws InvalidSelectorException, JMSException
  {
    super(session, topic, selector, ignoreLocal);
    this.subscriptionName = name;
  }

  /**
   * Blocks until the end marker arrives or the consumer closes, rechecking every 100 ms so that a
   * close without notify is still noticed. An interrupt becomes a JMSException, and once the
   * marker has been seen the method returns at once.
   */
  protected
  void waitForMessages()
    throws JMSException
  {
    if (this.endOfMessages)
      return;
    
    try {
      synchronized (this.pendingMessages) {
        while((!endOfMessages) && (!closed))
        {
           pendingMessages.wait(100);
        }
      }
    } catch (InterruptedException ignore) {
      throw new JMSException("Interrupted");
    }
  }


  /**
   * Every message is stamped with this subscriber's destination; only blocking deliveries are
   * acknowledged here, one at a time, with true.
   */
  protected
    void afterDelivery(DorbevelMessage message, boolean blocking)
    throws JMSException
  {
    
    message.destination = this.destination;
    
    if (blocking)
      this.session.connection.acknowledgeMessages(
                                         new DorbevelMessage[] { message }, 
                                         0,
                                         1,
                                         true);
  }

    
  /**
   * A null message is the end-of-stream marker and is never queued; it wakes threads waiting on
   * pendingMessages.
   */
  public void 
    addMessage(DorbevelMessage message, boolean replaceDuplicates)
   {
     if (message == null) {
	 synchronized (this.pendingMessages) {
	     endOfMessages = true;
	     this.pendingMessages.notifyAll();
	 }
     } else {
	 super.addMessage(message, replaceDuplicates);
     }
   }
}
