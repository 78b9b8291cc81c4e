/*
 * Polls the naming context every 100 ms and returns without doing any work if the context starts
 * shutting down first. An interrupt also ends the task quietly. Bean creation failures are logged
 * under the bean's name instead of being thrown.
 */
package com.dorbevel;

import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.MessageDrivenBean;

/**
 * Waits until the application's naming context is ready, then acquires and
 * releases a full set of message-driven beans.
 */
class MessageBeanDeliveryTask implements Runnable
{
  final MessageDrivenBeanContainer container;
  
  MessageBeanDeliveryTask(MessageDrivenBeanContainer container)
  {
    this.container = container;
  }

  public void run()
  {
    try
    {
      while(!container.application.getNamingContext().isReady())
      {
        if(container.application.getNamingContext().isShuttingDown())
          return;

        Thread.sleep(100);
      }

      // A zero cleanup interval skips the warm-up, and the task simply ends.
      if(container.poolCleanupInterval != 0)
      {
        MessageDrivenBean[] beans = new MessageDrivenBean[container.maxPoolSize];

        ThreadState ts = ThreadState.getCurrentState();
        ContextContainer cc = ts.contextContainer;
        // Acquire and release run with this container as the current context container. The
        // finally block restores the previous one even after an error has been logged.
        ts.contextContainer = container;
        try
        {
          // Every bean is acquired before any is released, so none goes back to the pool while the
          // array is being filled.
          for(int i = 0; i < beans.length; i++)
            beans[i] = container.acquireBean();
          for(int i = 0; i < beans.length; i++)
            container.releaseBean(beans[i]);
        }
        catch(InstantiationException ex)
        {
          container.getApplication().getNamingContext().logError("Error in MessageDrivenBean '"+container.descriptor.getName()+"': "+ex, ex);
        }
        catch(IllegalAccessException ex)
        {
          container.getApplication().getNamingContext().logError("Error in MessageDrivenBean '"+container.descriptor.getName()+"': "+ex, ex);
        }
        catch(InvocationTargetException ex)
        {
          container.getApplication().getNamingContext().logError("Error in MessageDrivenBean '"+container.descriptor.getName()+"': "+ex, ex);
        }
        finally
        {
          ts.contextContainer = cc;
        }
      }
    }
    catch(InterruptedException e)
    {
    }
  }
}
