/*
 * Dispatches a request to one target servlet, running any matching filters from the web
 * application's filter mappings first. include saves the request's included* fields, output state
 * and current application, installs this dispatcher's values, runs the target, and puts everything
 * back in a finally block. forward sets Content-Location and refuses a committed response;
 * forwardInternal then overwrites the request's path, path info, query string and application.
 * Both routes meet in invokeWithFilters, which answers 503 while the servlet is marked
 * unavailable, builds a chain from pooled nodes kept on the request, and swaps the thread's
 * servletInfo and context container for the duration of the call. When the passed request or
 * response is not the server's own type, the server objects are taken from the current
 * ApplicationServerThread.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.server.http.ServletInstanceInfo;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.IOException;

import javax.servlet.Filter;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.UnavailableException;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;

/**
 * The constructor sets only the application. servletInfo, the replacement path values and the
 * resource fields are package-private and have no setter here.
 */
class AppRequestDispatcher implements RequestDispatcher
{
    static final ByteString EMPTY = new ByteString("");

    // -----------------------------------------------------------------------------
    // INSTANCE VARIABLES
    // -----------------------------------------------------------------------------

    /** The servlet this dispatcher invokes.
     */
    ServletInstanceInfo servletInfo;

    /** This is the new request path.
     */
    ByteString requestPath;

    /** This is the new path info.
     */
    ByteString pathInfo;

    /** This is the new query string.
     */
    ByteString queryString;

    /** This is the new Application context.
     */
    private WebAppContext application;

    /** The (static) context for resource file lookups...
     */
    CacheFile resourceContext;

    /** The tempDir for static lookups...
     */
    File tempDir;

    // -----------------------------------------------------------------------------
    // HELPING METHODS
    // -----------------------------------------------------------------------------
    public DorbevelHttpServletRequest currentRequest()
    {
      // The cast throws ClassCastException if the calling thread is not an
      // ApplicationServerThread.
      return ((ApplicationServerThread)Thread.currentThread()).sendQueue.request;
    }

    // -----------------------------------------------------------------------------
    public DorbevelHttpServletResponse currentResponse()
    {
      return ((ApplicationServerThread)Thread.currentThread()).sendQueue.response;
    }

    // -----------------------------------------------------------------------------
    // METHODS
    // -----------------------------------------------------------------------------
    public void include (ServletRequest req, ServletResponse res)
         throws ServletException, IOException
    {
//      Save old values from the request object
        
        DorbevelHttpServletRequest    request    = (req instanceof DorbevelHttpServletRequest)?
            (DorbevelHttpServletRequest) req: currentRequest();

        // A wrapped request or response is resolved to the server's own objects taken from the
        // thread, so the included* fields below are always set on a DorbevelHttpServletRequest.
        DorbevelHttpServletResponse responseEv = (res instanceof DorbevelHttpServletResponse)?
            (DorbevelHttpServletResponse) res: currentResponse();

        // The caller's include state is kept in locals so that a nested include gets its caller's
        // values back in the finally block.
        ByteString          path           = request.includedRequestPath;
        ByteString          pathInfo       = request.includedPathInfo;
        ByteString          queryString    = request.includedQueryString;
        WebAppContext application    = request.includedApplication;
        byte                state          = request.includedState;
        // outputState is saved here and written back after the call; origOutputState holds the
        // same value.
        byte                outputState    = responseEv.outputState;
        byte                origOutputState= responseEv.outputState;

        // The target starts with a zeroed output state and include state; the finally block puts
        // back the saved values.
        responseEv.outputState = 0;
        request.includedState  = 0;

//      Put new values into the request object

        request.includedRequestPath = this.requestPath;
        request.includedPathInfo    = this.pathInfo;
        request.includedQueryString = this.queryString;
        // The application that was current is parked in includedApplication while this
        // dispatcher's application becomes current.
        request.includedApplication = request.currentApplication;
        request.currentApplication  = this.application;


      // test for static resources

        if (tempDir != null)
         request.attachTempDir (tempDir, resourceContext, true);

        try {

            // The caller's req and res are passed on rather than the resolved server objects, so
            // any wrappers stay in effect for the target and its filters.
            invokeWithFilters(req,res);

          } finally {
            // If a writer exists, it is flushed before any state is put back and flushed again
            // afterwards.
            if (responseEv.writer != null)
              responseEv.writer.flush();
            responseEv.outputState      = origOutputState;
            request.includedRequestPath = path;
            request.includedPathInfo    = pathInfo;
            request.includedQueryString = queryString;
            request.includedState       = state;
            responseEv.outputState      = outputState;
            // This order matters. includedApplication still holds the application that was current
            // before the include, so it must be copied back into currentApplication before
            // includedApplication is reset; swapping these two lines would lose it.
            request.currentApplication     = request.includedApplication;
            request.includedApplication = application;
            if (responseEv.writer != null)
              responseEv.writer.flush();
         }
    }

    // -----------------------------------------------------------------------------
    public void forward (ServletRequest request, ServletResponse response)
         throws ServletException, IOException
    {
      HttpServletResponse myresponse = null;

      try
      {
         // A failed cast becomes a ServletException, so a non-HTTP response is refused before any
         // header is touched.
         myresponse = (HttpServletResponse) response;
      }
      catch (ClassCastException cce)
      {
         throw new ServletException("This resource only accepts HttpServletResponse instances");
      }

      // The server's own response stores the new path directly. Other responses get a header,
      // prefixed with the application's prefixBytes when set. For example, prefix /shop and path
      // /cart.jsp give /shop/cart.jsp.
      if (myresponse instanceof DorbevelHttpServletResponse)
        ((DorbevelHttpServletResponse)myresponse).contentLocation = requestPath;
      else if (application.prefixBytes != null)
        myresponse.setHeader ("Content-Location",
              application.prefixBytes + requestPath.toString());
      else
        myresponse.setHeader ("Content-Location",
                              requestPath.toString());

      // The commit check runs only after the Content-Location step above. It throws an unchecked
      // exception.
      if (myresponse.isCommitted())
         throw new IllegalStateException("Response has already been committed");

      // forwardInternal is public too, and calling it directly skips both the Content-Location
      // step and the commit check.
      forwardInternal (request, myresponse);
    }

    // -----------------------------------------------------------------------------
    public void forwardInternal(ServletRequest req, HttpServletResponse response)
         throws ServletException, IOException
    {
      DorbevelHttpServletRequest    request    = (req instanceof DorbevelHttpServletRequest)?
            (DorbevelHttpServletRequest) req: currentRequest();
      DorbevelHttpServletResponse responseEv = (response instanceof DorbevelHttpServletResponse)?
          (DorbevelHttpServletResponse) response : currentResponse();

      // Only the request path is saved. pathInfo, queryString, the cleared included* fields and
      // currentApplication keep their forwarded values after the call returns.
      final ByteString    path           = request.requestPath;

      // Clearing the included* fields ends any include in progress before the forward target runs.
      request.includedPathInfo    = null; // end include... we forward
      request.includedRequestPath = null;
      request.includedQueryString = null;
      request.requestPath         = this.requestPath;
      responseEv.outputState      = 0;
      request.pathInfo            = this.pathInfo;
      request.queryString         = this.queryString;

      request.currentApplication     = this.application;

      // no content type set yet: default to plain text
      if (responseEv.contentTypeBytes == null && responseEv.contentType == null)
         responseEv.setContentType ("text/plain");

      // test for static resources

      if (tempDir != null)
         request.attachTempDir (tempDir, resourceContext, true);

        try
        {
            // When the application's useSessionCookie flag is set, a session is created before the
            // target runs; the cast requires req to be an HttpServletRequest.
            if (this.application.useSessionCookie)
                ((HttpServletRequest)req).getSession(true);

            invokeWithFilters(req,response);
        }
        finally
        {
            // A null saved path is not written back, so in that case the forwarded path stays on
            // the request.
            if (path != null)
                request.requestPath = path; // make sure next forward from this dispatcher gets correct path
        }
    }

    // -----------------------------------------------------------------------------
    private final void invokeWithFilters(final ServletRequest request,
                                         final ServletResponse response)
         throws IOException, ServletException
    {
      // If the servlet is marked unavailable, either permanently (-1) or until a future time, the
      // request gets 503, with Retry-After in seconds when a time is set. For example, 90000 ms
      // remaining gives "90".
      // Once the time has passed, the mark is cleared and the call proceeds.
      if (servletInfo.unavailable)
      {
         long time = System.currentTimeMillis();

         if (servletInfo.unavailableTime == -1 ||
             servletInfo.unavailableTime > time)
         {
            if (servletInfo.unavailableTime != -1)
               ((HttpServletResponse)response).setHeader ("Retry-After",
                     String.valueOf((servletInfo.unavailableTime-time)/1000l));
            ((HttpServletResponse)response).sendError (HttpServletResponse.SC_SERVICE_UNAVAILABLE,
                  servletInfo.unavailableReason);
            return;
         }
         else
         {
            // The test is repeated under the servletInfo lock. The same lock guards the code that
            // marks the servlet unavailable, so a new mark set in between is not cleared by
            // mistake.
            synchronized (servletInfo)
            {
               if (servletInfo.unavailableTime != -1 && servletInfo.unavailableTime <= time)
               {
                  servletInfo.unavailable = false;
                  servletInfo.unavailableReason = null;
                  servletInfo.unavailableTime = 0;
               }
            }
         }
      }


      // The thread's request carries the active servletInfo. The previous value is saved here and
      // put back in the outer finally, so a nested dispatch returns its caller's servletInfo.
      ApplicationServerThread thread
         = (ApplicationServerThread) Thread.currentThread();
      final ServletInstanceInfo info
         = thread.sendQueue.request.servletInfo;

      thread.sendQueue.request.servletInfo = servletInfo;

      // remember the old context container
      final ContextContainer previousContextContainer = thread.threadState.contextContainer;
      // The context container is switched to this dispatcher's application for the call. The outer
      // finally restores it even when the target throws.
      thread.threadState.contextContainer = application;

      try
      {
         // With no filter mappings at all, the code skips straight to the direct servlet call
         // below.
         FilterEntry[] mappings = application.filterMappings;

         if (mappings != null)
         {
            Filter filter = null;
            FilterEntry mapping = null;
            FilterChainImpl first = null, last = null;
            // Matching uses this dispatcher's requestPath, not the path currently on the request.
            ByteString path = requestPath;
            final DorbevelHttpServletRequest actualRequest;

            // Chain nodes are pooled on the server's own request, so a wrapped request is resolved
            // to the thread's request here.
            if (request instanceof DorbevelHttpServletRequest)
            {
               actualRequest = (DorbevelHttpServletRequest) request;
            }
            else
            {
               actualRequest = ((ApplicationServerThread)Thread.currentThread()).sendQueue.request;
            }

            // Mappings are scanned in array order. The first match supplies the head filter; each
            // later match becomes a FilterChainImpl node. For example, matches A, B and C give
            // A.doFilter called with the chain B then C.
            for (int i = 0; i < mappings.length; i++)
            {
               try
               {
                  mapping = mappings[i];

                  // A mapping matches only when all three tests pass. First, nameBytes is null,
                  // equals the path, or is a prefix of the path while enabled is false. Second,
                  // valueBytes is null or a suffix of the path. Third, pathBytes is null or equals
                  // the servlet's name.
                  if ((mapping.nameBytes == null ||
                       (
                         path.startsWith(mapping.nameBytes) &&
                         !mapping.enabled
                       )
                       ||
                       path.equals(mapping.nameBytes)
                      )
                      &&
                      (mapping.valueBytes == null ||
                       path.endsWith(mapping.valueBytes)) &&

                      (mapping.pathBytes == null ||
                       servletInfo.name.equals(mapping.pathBytes))

                     )
                  {
                     // The head filter is kept in the local variable filter and gets no chain
                     // node.
                     if (filter == null)
                     {
                        filter = mapping.filter;

                        // A filter is created on first use through the application and cached on
                        // the mapping together with its holder.
                        if (filter == null)
                        {
                           mapping.holder = application.getFilter(mapping.descriptor);
                           filter         = mapping.holder.filter;
                           mapping.filter = filter;
                        }

                        // With sourceTracking on, a holder that is not up to date triggers
                        // resetState and a fresh lookup. The same check is repeated for chain
                        // nodes below and runs on every match, not only when the filter is first
                        // loaded.
                        if (application.sourceTracking && !mapping.holder.isUpToDate())
                        {
                           application.resetState();
                           mapping.holder = application.getFilter(mapping.descriptor);
                           filter         = mapping.holder.filter;
                           mapping.filter = filter;
                        }
                     }
                     else
                     {
                        if (first == null)
                        {
                           // A node is popped from the request's pool when one is free, otherwise
                           // a new one is allocated; the finally block pushes every node back
                           // after the call.
                           if (actualRequest.chainPoolSize == 0)
                           {
                              first = last = new FilterChainImpl();
                           }
                           else
                           {
                              first = last =
                                 actualRequest.chainPool[--actualRequest.chainPoolSize];
                           }

                           if (mapping.filter == null)
                           {
                              mapping.holder
                                 = application.getFilter(mapping.descriptor);
                              mapping.filter = mapping.holder.filter;
                           }

                           if (application.sourceTracking && !mapping.holder.isUpToDate())
                           {
                              application.resetState();
                              mapping.holder
                                 = application.getFilter(mapping.descriptor);
                              mapping.filter = mapping.holder.filter;
                           }

                           if (first == null)
                           {
                              throw new NullPointerException ("firstChain was null");
                           }

                           if (mapping == null)
                           {
                              throw new NullPointerException ("mapping was null");
                           }

                           // The first chain node carries the second matching filter.
                           first.filter = mapping.filter;
                        }
                        else
                        {
                           if (actualRequest.chainPoolSize == 0)
                           {
                              FilterChainImpl newChain = new FilterChainImpl();
                              // Each new node is linked after last, so the chain keeps the order
                              // of the mappings.
                              last = last.next = newChain;
                           }
                           else
                           {
                              FilterChainImpl newChain =
                                 actualRequest.chainPool[--actualRequest.chainPoolSize];
                              last = last.next = newChain;
                           }

                           if (mapping.filter == null)
                           {
                              mapping.holder
                                 = application.getFilter(mapping.descriptor);
                              mapping.filter = mapping.holder.filter;
                           }

                           if (application.sourceTracking && !mapping.holder.isUpToDate())
                           {
                              application.resetState();
                              mapping.holder
                                 = application.getFilter(mapping.descriptor);
                              mapping.filter = mapping.holder.filter;
                           }

                           last.filter = mapping.filter;
                        }
                     }
                  }
               }
               catch (InstantiationException ie)
               {
                  // Only the message of the instantiation failure is kept in the ServletException.
                  throw new ServletException(ie.getMessage());
               }
            }

            if (filter != null)
            {
               Servlet servlet;
               final Servlet previousServlet = actualRequest.currentServlet;
               final FileRequestDispatcher previousFileRequestDispatcher =
                  actualRequest.currentDispatcher;

               // A single-threaded servlet is taken from servletInfo for exclusive use and handed
               // back with release in the finally block, even on failure. Otherwise the shared
               // instance is used.
               if (servletInfo.singleThreaded)
               {
                  servlet = servletInfo.acquire();
               }
               else
               {
                  servlet = servletInfo.servlet;
               }

               try
               {
                  // currentServlet and currentDispatcher are replaced only for the filter run; the
                  // saved values are restored in the finally block.
                  actualRequest.currentServlet = servlet;
                  actualRequest.currentDispatcher = null;

                  // last is null exactly when one mapping matched, because nodes are created only
                  // for the second and later matches.
                  if (last != null) // more than one filter matched
                  {
                     // Pooled nodes may still carry a next link from earlier use, so the chain is
                     // cut off at the last match here.
                     last.next = null;

                     filter.doFilter(request,response,
                           first);
                  }
                  else // just one filter found
                  {
                     filter.doFilter(request,response,
                           EndFilterChain.INSTANCE);
                  }
               }
               finally
               {
                  actualRequest.currentServlet
                     = previousServlet;

                  actualRequest.currentDispatcher
                     = previousFileRequestDispatcher;

                  if (servletInfo.singleThreaded)
                  {
                     servletInfo.release(servlet);
                  }

                  // return the chain elements to the request's pool
                  if (first != null)
                  {
                     // The loop pushes every node from first to last onto the request's pool and
                     // stops once last has been pushed.
                     for (;;)
                     {
                        if (actualRequest.chainPoolSize == 0)
                        {
                           // An empty pool writes to slot 0, creating a two-slot array if none
                           // exists yet.
                           if (actualRequest.chainPool == null)
                              actualRequest.chainPool = new FilterChainImpl[2];

                           if (first == null)
                              throw new NullPointerException ();

                           actualRequest.chainPool[0] = first;
                           actualRequest.chainPoolSize = 1;
                        }
                        else
                        {
                           // A full pool doubles its array, so 2 slots grow to 4, then 8.
                           if (actualRequest.chainPoolSize
                               >= actualRequest.chainPool.length)
                           {
                              FilterChainImpl[] newArray =
                                 new FilterChainImpl[actualRequest.chainPool.length * 2];

                              System.arraycopy (actualRequest.chainPool,
                                    0,
                                    newArray,
                                    0,
                                    actualRequest.chainPool.length);

                              actualRequest.chainPool = newArray;
                           }

                           if (first == null)
                              throw new NullPointerException ();

                           actualRequest.chainPool[actualRequest.chainPoolSize++]
                              = first;
                        }

                        if (first == last)
                           break;

                        first = first.next;
                     }
                  }
               }

               // Returning here skips the direct servlet call, which runs only when no mapping
               // matched.
               return;
            }
         }

         // no filter, only the servlet

         if (servletInfo.singleThreaded)
         {
            // Same acquire and release pairing as in the filter path.
            Servlet servlet = servletInfo.acquire();

            try
            {
               servlet.service (request, response);
            }
            finally
            {
               servletInfo.release(servlet);
            }
         }
         else
         {
            servletInfo.servlet.service (request, response);
         }
      }
      catch (UnavailableException tue)
      {
         // Positive seconds mark the servlet unavailable until now plus that time, so 30 gives
         // 30000 ms. -1 marks it permanently unavailable. Any other value leaves it available. In
         // every case the exception is rethrown, so the current request fails as well.
         int time = tue.getUnavailableSeconds();

         // This takes the same lock as the clearing code above, so the two updates never
         // interleave.
         synchronized (servletInfo)
         {
            if (time > 0)
            {
               servletInfo.unavailableTime = System.currentTimeMillis() + time*1000;
               servletInfo.unavailableReason = tue.getLocalizedMessage();
               servletInfo.unavailable = true;
            }
            else if (time == -1) // permanently unavailable
            {
               servletInfo.unavailableReason = tue.getLocalizedMessage();
               servletInfo.unavailable = true;
               servletInfo.unavailableTime = -1;
            }
         }
         throw tue;
      }
      catch (Throwable e)
      {
         // UnavailableException was handled by the clause above, and its rethrow is not caught
         // here. Other ServletException and IOException instances pass through unchanged; anything
         // else, including runtime exceptions and errors, is wrapped with the cause kept.
         if (e instanceof ServletException)
            throw (ServletException) e;
         if (e instanceof IOException)
            throw (IOException) e;

         throw new ServletException("Error in servlet: " + e, e);
      }
      finally
      {
         thread.sendQueue.request.servletInfo = info;

         // restore the old context container
         thread.threadState.contextContainer = previousContextContainer;
      }

   }

    // -----------------------------------------------------------------------------
    public String toString()
    {
      // servletInfo must be set, or this throws NullPointerException.
      return "Servlet: " + servletInfo.name;
    }

    // -----------------------------------------------------------------------------
    public void setApplication(WebAppContext application)
    {
      // Null is rejected here and in the constructor because forward and invokeWithFilters
      // dereference application without a check.
      if (application == null)
         throw new NullPointerException("application was null");

      this.application = application;
    }

   // -----------------------------------------------------------------------------
   // CONSTRUCTORS
   // -----------------------------------------------------------------------------
   public AppRequestDispatcher (WebAppContext application)
   {
      if (application == null)
         throw new NullPointerException("application was null");

      this.application = application;
   }

}
