/*
 * Naming context that sends every call to the naming context of the current thread's application.
 * getDelegate reads the thread state. When the state has no context container, it stores the
 * client application's current container in the state, then throws NamingException if no
 * application server instance exists or if the state still has no container. Otherwise it returns
 * the naming context from the container's transaction configuration.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.ThreadState;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * This class wraps the current thread's context and delegates all calls
 * to that.
 */
public class ServerApplicationContext
  extends DelegatingContext
{
  protected Context getDelegate()
    throws NamingException
  {
    ThreadState state = ThreadState.getCurrentState();
    
    if (state == null || state.contextContainer == null)
    {
      ContextContainer container = ClientApplication.current();
      state.contextContainer = container;
      
      if (ApplicationServer.instance == null)
      {
        throw new NamingException("com.dorbevel.server.ApplicationInitialContextFactory should only be used inside Orion server environments. For client com.dorbevel.server.ApplicationClientInitialContextFactory or com.dorbevel.server.rmi.RMIInitialContextFactory should be used");
      }
      else if (state.getContextContainer() == null)
        throw new NamingException("Not in an application scope - start Orion with the -userThreads switch if using user-created threads");
    }    

    return state.getContextContainer().
      getTransactionConfig().getNamingContext();
  }
  
  public ServerApplicationContext()
  {
    super(null);
  }
}
