/*
 * Deletes a consumer's message storage as a privileged exception action. An IOException becomes a
 * JMSException carrying its message, and success returns null.
 */
package com.dorbevel;

import java.io.IOException;
import java.security.PrivilegedExceptionAction;

import javax.jms.JMSException;

final class DeleteSubscriptionAction implements PrivilegedExceptionAction 
{
  final ServerConsumer store;

  DeleteSubscriptionAction(ServerConsumer consumer) 
  {
    this.store = consumer;
  }

  public Object run()
   throws Exception
  {
    try
    {
      store.deleteStorage();
      
      return null;
    }
    catch (IOException e)
    {
      throw new JMSException("IO error deleting subscription message storage: " + e.getMessage());
    }
  }
}
