/*
 * Runnable that delivers one JMS message to a message-driven bean of a given container, on behalf
 * of a given user. run puts the user and container on the current ThreadState, acquires a bean and
 * calls onMessage, optionally inside a per-message transaction that is then committed or rolled
 * back. When the bean is released, the container may return another queued invocation; its message
 * and user are then processed with the same bean on the same thread. The ThreadState user and
 * container are cleared at the end.
 */
package com.dorbevel;

import com.dorbevel.security.User;
import com.dorbevel.server.ThreadState;

import java.lang.reflect.InvocationTargetException;

import javax.ejb.MessageDrivenBean;
import javax.jms.Message;
import javax.jms.MessageListener;

public class MessageDrivenInvocation
  implements Runnable
{
  private MessageDrivenBeanContainer c;
  private Message m;
  private User u;
  
  public String toString()
  {
    return "MessageDrivenBean invocation: '" + this.m + "', " + this.c;
  }
  
  public MessageDrivenInvocation(MessageDrivenBeanContainer mdbc, Message message, User user)
  {
    this.c = mdbc;
    this.m = message;
    this.u = user;
  }
  
  public void run()
  {
    ThreadState ts = ThreadState.getCurrentState();
    ts.user = this.u;
    ts.contextContainer = this.c;
    
    boolean done = false;
    
    MessageDrivenInvocation next = null;
    try
    {
      MessageDrivenBean mdb = this.c.acquireBean();
      // Keep delivering queued messages to the same bean until none is left
      for (;;)
      {
        // With onMessageTransacted set, each message gets its own transaction on the thread state,
        // created before delivery.
        if (this.c.onMessageTransacted) {
          ts.transaction = this.c.application.server.getContext().getTransactionManager().createTransaction(ts);
        }
        try
        {
          ((MessageListener)mdb).onMessage(this.m);
          // Without a transaction, the message is acknowledged as soon as onMessage returns;
          // transacted messages are acknowledged only after commit, below.
          if ((this.m instanceof DorbevelMessage)) {
            if (ts.transaction == null) {
              ((DorbevelMessage)this.m).acknowledgeWithoutFlush();
            }
          }
          // releaseBean returns the next queued invocation or null; only the null case marks the
          // run as done.
          next = this.c.releaseBean(mdb);
          if (next == null) {
            done = true;
            break;
          }
          this.m = next.m;
          // The container stays the same, so only the message and the user are taken from the
          // queued invocation.
          ts.user = next.u;
        }
        catch (Throwable th)
        {
          // The break still passes through the finally block, so the marked transaction is
          // resolved and resources are released before the loop is left.
          if (ts.transaction != null) {
            ts.transaction.setRollbackOnly("Error in MessageDrivenBean.onMessage: " + th, th);
          }
          this.c.getApplication().self().log("Error in MessageDrivenBean " + this.c.descriptor.getName2() + ": " + th, th);
          break;
        }
        finally
        {
          if (ts.transaction != null) {
            try
            {
              // A status of 1 discards the message and rolls back. The rollback sits in its own
              // finally, so it happens even if discarding fails. Any other status commits and then
              // acknowledges.
              if (ts.transaction.getStatus() == 1)
              {
                try
                {
                  if ((this.m instanceof DorbevelMessage)) {
                    ((DorbevelMessage)this.m).discardMessage();
                  }
                }
                finally
                {
                  ts.transaction.rollback();
                }
              }
              else
              {
                ts.transaction.commit();
                if ((this.m instanceof DorbevelMessage)) {
                  ((DorbevelMessage)this.m).acknowledgeWithoutFlush();
                }
              }
            }
            catch (Throwable th)
            {
              // If commit or rollback throws, the failure is logged and the message is discarded.
              this.c.application.server.log("Error in transaction", th);
              if ((this.m instanceof DorbevelMessage)) {
                ((DorbevelMessage)this.m).discardMessage();
              }
            }
            finally
            {
              ts.transaction = null;
            }
          }
          // Resources held by the thread state are released after every message, transacted or
          // not.
          ts.releaseResources(this.c.application.server);
        }
      }
    }
    catch (InvocationTargetException ite)
    {
      this.c.getApplication().self().log("Error creating MessageDrivenBean " + this.c.descriptor.getName2() + " instance: " + ite, ite.getTargetException());
    }
    catch (InstantiationException e)
    {
      this.c.getApplication().self().log("Error creating MessageDrivenBean " + this.c.descriptor.getName2() + " instance: " + e, e);
    }
    catch (IllegalAccessException iae)
    {
      this.c.getApplication().self().log("Error creating MessageDrivenBean " + this.c.descriptor.getName2() + " instance: " + iae, iae);
    }
    catch (Throwable ex)
    {
      this.c.getApplication().self().log("Error creating MessageDrivenBean " + this.c.descriptor.getName2() + " instance: " + ex, ex);
    }
    finally
    {
      ts.user = null;
      ts.contextContainer = null;
    }
    // When the loop ended through an error, including failure to acquire the bean, the container
    // is asked to run a deferred message. After a normal end it is not.
    if (!done) {
      this.c.runDeferredMessage();
    }
  }
}
