package com.dorbevel;

import com.dorbevel.server.jms.DorbevelTopic;

import javax.jms.JMSException;

public class TopicConsumer extends TopicSubscriber2 
{
  private TopicSubscription registry;
  
  public void close() throws JMSException
  {
    // The registry is locked before this consumer, in the order setConsumer takes them when it
    // closes the old consumer, so a close and an attach cannot wait on each other.
    synchronized (registry)
    {
      synchronized (this)
      {
        try
        {
          // Unlink only if this consumer is still the registered one, so a consumer that has since
          // replaced it stays attached.
          if (registry.getConsumer() == this)
            registry.setConsumer(null);

          if (!messages.isEmpty())
          {
            // return the reserved messages to the registry
            for (int i = 0; i < messages.size(); i++) 
              registry.enqueue((MessageImpl) messages.get(i)); 

            messages.clear();
          }
        }
        finally
        {
          // Runs even if returning messages throws, so the subscriber is always closed.
          super.close();
        }
      }
    }
  }
  
  public TopicSubscription getRegistry() {
    return registry;
  }
  
  protected TopicConsumer(DorbevelTopicSession owner, DorbevelTopic destination, String name, boolean noLocal, TopicSubscription registry) throws JMSException
  {
    super(owner, destination, name, noLocal);
        
    this.registry = registry;
    // Registering replaces whatever consumer the registry held before.
    registry.setConsumer(this);
  }
}
