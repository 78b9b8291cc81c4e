/*
 * Background task that waits for the container's application to start, polling every 100 ms and
 * giving up if the application closes first. Unless the cleanup interval is 0, it then acquires as
 * many beans as the container's maximum instance count and releases them all. While doing so, the
 * thread's ThreadState points at this container, and the previous context container is put back in
 * a finally block. Instantiation and reflection errors are logged with the bean name, and
 * interruption ends the task without logging.
 */
package com.dorbevel;

import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.MessageDrivenBean;

final class MessageDrivenBeanStarter implements Runnable {
  public final void run()  {
    try {
      while (!this.container.application.getApplication().isStarted()) {
        if (this.container.application.getApplication().isClosed())
          return;
        Thread.sleep(100);
      }
      // A zero interval ends the task before any bean is acquired.
      if( MessageDrivenBeanContainer.getCleanupInterval(this.container) == 0 )
        return;

      // For example, a maximum of 5 gives five acquireBean calls followed by five releaseBean
      // calls.
      MessageDrivenBean[] beans = new MessageDrivenBean[
        MessageDrivenBeanContainer.getMaxInstances(this.container)];

      ThreadState currentState = ThreadState.getCurrentState();
      ContextContainer oldContainer = currentState.contextContainer;
      // acquireBean and releaseBean run with this container as the thread's current context
      // container.
      currentState.contextContainer = this.container;

      try {
        for (int i = 0; i < beans.length; i++) {
          beans[i] = this.container.acquireBean();
        }

        for (int i = 0; i < beans.length; i++)
          this.container.releaseBean(beans[i]);
      } catch (InstantiationException ie) {
        this.container.getApplication().getApplication().
          log("Error in MessageDrivenBean '"
               + this.container.descriptor.getName() + "': "
               + ie, ie);
      } catch (IllegalAccessException iae) {
        this.container.getApplication().getApplication().
          log("Error in MessageDrivenBean '"
               + this.container.descriptor.getName() + "': "
               + iae, iae);
      } catch (InvocationTargetException ite) {
        this.container.getApplication().getApplication().
          log("Error in MessageDrivenBean '"
               + this.container.descriptor.getName() + "': "
               + ite, ite);
      } finally {
        currentState.contextContainer = oldContainer;
      }
      return;
    } catch (InterruptedException ie) {
      // Stop running the bean...
      return;
    }
  }

  final MessageDrivenBeanContainer container;

  MessageDrivenBeanStarter(MessageDrivenBeanContainer container) {
    this.container = container;
  }
}
