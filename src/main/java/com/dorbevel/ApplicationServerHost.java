/*
 * A pool of ApplicationServerThread workers that hands requests to pooled threads. The constructor
 * builds a ThreadContextLoader from the server, and createThread installs it as the context class
 * loader of each new thread. handleRequest takes a thread from the pool and gives it either the
 * supplied task or that thread's own reusable request handler.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;

public class ApplicationServerHost extends ThreadPool
{
  public ThreadContextLoader classLoader;

  protected WorkerThread createThread ()
  {
    ApplicationServerThread thread = new ApplicationServerThread (this,"ApplicationServerThread");

    // The field is public and may be reassigned; when it is null, new threads keep their default
    // context loader.
    if (classLoader != null)
    {
      thread.setContextClassLoader (classLoader);
    }

    return thread;
  }

  public void handleRequest (WebSiteManager websitemgr,RequestWorker task)
  {
    ApplicationServerThread thread = (ApplicationServerThread) obtainThread ();

    // Without a task, the thread runs its own request handler,
    // created on first use and reset on later uses
    if (task==null)
    {
      if (thread.receiveQueue==null)
      {
	thread.receiveQueue = HttpConnectionListener.acquireRequestHandler (websitemgr);
      }
      else
      {
	thread.receiveQueue.reset ();
      }
      thread.setTask (thread.receiveQueue);
    }
    else
    {
      thread.setTask (task);
    }
  }

  public ApplicationServerHost (ApplicationServer mgr)
  {
    super (mgr.getThreadGroup(),false);

    classLoader = new ThreadContextLoader (mgr);
  }

}
