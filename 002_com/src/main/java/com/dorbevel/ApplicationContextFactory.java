/*
 * Supplies the naming context of the calling thread's application, looking it up from the thread's
 * current state on each call.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ThreadState;

import javax.naming.Context;
import javax.naming.NamingException;

public class ApplicationContextFactory
  extends ContextDelegate
{
  public ApplicationContextFactory() {
    super(null);
  }

  protected Context getDelegate()
       throws NamingException
  {
    ThreadState state = ThreadState.getCurrentState();

    // When no container is recorded yet, the current main class container is recorded, then the
    // server and the application scope are checked, and a missing one gives a NamingException. A
    // state that already has a container skips these checks.
    if (state == null || state.contextContainer == null)
    {
      if (state != null)
        state.contextContainer = MainClassContainer.currentContainer();

      if (ApplicationServer.instance == null)
      {
        throw new NamingException("com.dorbevel.server.ApplicationInitialContextFactory should only be used inside Orion server environments. For client com.dorbevel.server.ApplicationClientInitialContextFactory or com.dorbevel.server.rmi.RMIInitialContextFactory should be used");
      }

      if (state == null || state.getApplication() == null)
      {
        throw new NamingException("Not in an application scope - start Orion with the -userThreads switch if using user-created threads");
      }
    }

    return state.getApplication().self().getComponentContext();
  }
}
