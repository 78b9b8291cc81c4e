/*
 * Base for JMS consumers that keeps the selector, the listener and a closed flag, and runs
 * listeners under the naming context that was current when the listener was set.
 * setMessageListener captures that context only while the container is running. dispatchMessage
 * swaps it, with the captured application context, into the caller's ContextHolder for the length
 * of onMessage and restores the old values afterwards. Listener failures are logged and reported
 * by a false return rather than thrown. Subclasses supply isClosed for the session's state.
 */
package com.dorbevel;

import javax.jms.JMSException;
import javax.jms.MessageListener;
import javax.naming.NamingException;

public abstract class JmsMessageConsumer
{
  protected String messageSelector;

  protected MessageListener messageListener;

  /*
   * The naming context captured when the listener was set; it is put in place
   * of the local context while a message is dispatched.
   */
  protected Object contextHolder;

  /**
   * Application context captured together with contextHolder; dispatchMessage installs it as the
   * local applicationContext.
   */
  protected Object extraState;

  protected boolean closed;

  public JmsMessageConsumer(String messageSelector)
  {
    this.messageSelector = messageSelector;
  }

  public void close()
    throws JMSException
  {
    // Marks only this consumer; the accessors then throw IllegalStateException.
    closed = true;
  }

  public String getMessageSelector()
    throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("consumer is closed");
    }
    if (isClosed())
    {
      throw new javax.jms.IllegalStateException("session is closed");
    }

    return messageSelector;
  }

  public MessageListener getMessageListener()
    throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("consumer is closed");
    }
    if (isClosed())
    {
      throw new javax.jms.IllegalStateException("session is closed");
    }

    return messageListener;
  }

  public void setMessageListener(MessageListener listener)
    throws JMSException
  {
    if (closed)
    {
      throw new javax.jms.IllegalStateException("consumer is closed");
    }
    if (isClosed())
    {
      throw new javax.jms.IllegalStateException("session is closed");
    }

    // Outside a running container the values captured earlier are left unchanged.
    if (ContainerBase.isRunning())
    {
      ContextHolder cur = ContextHolder.getCurrent();
      if (cur != null)
      {
        contextHolder = cur.namingContext;
        extraState = cur.getApplicationContext();
      }
      else
      {
        contextHolder = null;
        extraState = null;
      }

      // With no naming context, the current thread group's locator is stored instead, if one
      // exists.
      if (contextHolder == null)
      {
        ThreadGroupLocator locator = ThreadGroupLocator.findCurrent();
        if (locator != null)
        {
          contextHolder = locator;
        }
      }
    }

    messageListener = listener;
  }

  public boolean dispatchMessage(DorbevelMessage message, ContextHolder localContext, MessageListener listener)
    throws JMSException
  {
    boolean deliveryAccepted = true;
    ContextSource oldNamingContext = null;
    LocalTransaction oldContainerContext = null;
    AuthPrincipal oldApplicationContext = null;

    // Temporarily use the settings captured when the message listener was set
    // as the local context.
    if (localContext != null)
    {
      oldNamingContext = localContext.namingContext;
      oldContainerContext = localContext.containerContext;
      oldApplicationContext = localContext.applicationContext;

      // The container context is cleared, not replaced, while the listener runs.
      localContext.containerContext = null;
      localContext.namingContext = (ContextSource) contextHolder;
      localContext.applicationContext = (AuthPrincipal) extraState;
    }

    try
    {
      // The listener argument is called; the messageListener field only supplies the class name
      // for the log message.
      listener.onMessage(message);
    }
    catch (Throwable t)
    {
      // Any Throwable, Errors included, is caught and turns into a false return.
      deliveryAccepted = false;
      try
      {
        if ((contextHolder == null) || (((ContextSource) contextHolder).lookupContext() == null))
        {
          AbstractStringTableStream.logOnMessageError("Error in onMessage", t);
        }
        else
        {
          ((ContextSource) contextHolder).lookupContext()
            .logError("Error in " + ((messageListener == null) ? "" : messageListener.getClass().getName()) + ".onMessage(...)", t);
        }
      }
      catch (NamingException e)
      {
        // Fall back to the default log.

        AbstractStringTableStream.logOnMessageError("Error in onMessage", t);
      }
    }
    finally
    {
      // Reconstitute local context
      if (localContext != null)
      {
        // Runs even when logging itself throws, so the caller's ContextHolder gets its old values
        // back.
        localContext.namingContext = oldNamingContext;
        localContext.containerContext = oldContainerContext;
        localContext.applicationContext = oldApplicationContext;
      }
    }

    return deliveryAccepted;
  }

  protected abstract boolean isClosed();
}
