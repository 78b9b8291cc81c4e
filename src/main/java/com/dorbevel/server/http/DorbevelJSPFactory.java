/*
 * Serves JSP page contexts from a static pool shared by all factory instances and guarded by
 * poolLock. obtainPageContext pops a pooled context or creates one, then initializes it for the
 * request. recyclePageContext releases a context and pushes it back, so contexts are reused from
 * the top of the pool first.
 */
package com.dorbevel.server.http;

import com.dorbevel.JspEngineInfoImpl;

import java.io.IOException;

import javax.servlet.Servlet;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.jsp.JspEngineInfo;
import javax.servlet.jsp.JspFactory;
import javax.servlet.jsp.PageContext;

public class DorbevelJSPFactory extends JspFactory
{
  /**
   * A stack whose top is poolSize; it starts with room for ten and grows as contexts come back.
   */
  public static DorbevelPageContext[] pagePool = new DorbevelPageContext[10];
  private static int poolSize = 0;
  public static Object poolLock = new Object();

  private JspEngineInfo engineInfo;

  public PageContext getPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
                                    String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush)
  {
    return DorbevelJSPFactory.obtainPageContext(servlet, request, response,
                                                errorPageURL, needsSession,
                                                bufferSize, autoFlush);
  }

  public static PageContext obtainPageContext(Servlet servlet, ServletRequest request, ServletResponse response,
                                              String errorPageURL, boolean needsSession, int bufferSize, boolean autoFlush)
  {
    DorbevelPageContext pageContext = null;

    synchronized (poolLock)
    {
      // Only the pop happens under the lock; initialization runs outside it on a context no other
      // thread holds.
      if (poolSize > 0)
        pageContext = pagePool[--poolSize];
    }

    if (pageContext == null)
      pageContext = new DorbevelPageContext();

    try
    {
      pageContext.initialize(servlet, request, response, errorPageURL,
                             needsSession, bufferSize, autoFlush);
    }
    catch (IOException e)
    {
      // A context whose initialization fails is reported with its cause and never goes back to the pool.
      throw new RuntimeException("Page context initialization error", e);
    }

    return pageContext;
  }

  public JspEngineInfo getEngineInfo()
  {
    // Created on first call and then reused by this factory.
    if (engineInfo == null)
      engineInfo = new JspEngineInfoImpl();

    return engineInfo;
  }

  public void releasePageContext(PageContext pc)
  {
    recyclePageContext(pc);
  }

  public void recyclePageContext(PageContext pc)
  {
    try
    {
      // A context of any other class fails this cast, and the catch drops it silently without
      // pooling it.
      DorbevelPageContext epc = (DorbevelPageContext)pc;
      epc.release();

      synchronized (poolLock)
      {
        // A full pool doubles, ten slots growing to twenty, with existing entries copied to the
        // front.
        if (poolSize >= pagePool.length)
        {
          // resize array and double
          DorbevelPageContext[] help = pagePool;
          pagePool = new DorbevelPageContext[help.length * 2];
          System.arraycopy(help, 0, pagePool, 0, help.length);
        }

        pagePool[poolSize++] = epc;
      }
    }
    catch (ClassCastException e)
    {
    }
  }
}
