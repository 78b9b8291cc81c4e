/*
 * Supplies pooled ApplicationServerThread workers that run HTTP connection handlers. Each new
 * thread receives the pool's ThreadContextClassLoader, built from the server, as its context class
 * loader. execute pairs a pooled thread with a handler.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServer;
import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.util.ThreadPool;

public class ServerThreadPool extends ThreadPool
{
  public ThreadContextClassLoader classLoader;

  public ServerThreadPool(ApplicationServer server)
  {
    super(server.getThreadGroup2(), false);
    classLoader = new ThreadContextClassLoader(server);
  }

  protected PooledThread createThread()
  {
    ApplicationServerThread thread
      = new ApplicationServerThread(this, "ApplicationServerThread");
    // Threads receive the shared loader only once classLoader has been assigned.
    if (classLoader != null)
      thread.setContextClassLoader(classLoader);
    return thread;
  }

  public void execute(HttpServerManager manager, HttpConnectionHandler connectionHandler)
  {
    // The pooled thread is cast to ApplicationServerThread because the handler cache and
    // assignTask belong to that class.
    ApplicationServerThread pc = (ApplicationServerThread)getThread();

    // Without a given handler, reuse the thread's own handler or create one
    if(connectionHandler == null)
    {
      if(pc.httpHandler == null)
      {
        pc.httpHandler = ApplicationServerPool.createHandler(manager);
      }
      else
      {
        pc.httpHandler.reset();
      }

      connectionHandler = pc.httpHandler;
    }

      //  assign work to the blighter
    pc.assignTask(connectionHandler);
  }
}
