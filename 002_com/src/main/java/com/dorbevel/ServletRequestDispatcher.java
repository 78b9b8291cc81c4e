/*
 * Sends a request to one servlet of a web application by include, forward or direct dispatch, and
 * all three paths end in invokeFiltersAndServlet. That method honours a recorded unavailability
 * window and swaps the current servlet info and container context on the ApplicationServerThread.
 * It then builds a chain from the matching filter holders, reusing entries pooled on the request,
 * runs either the first filter or the servlet, and restores the thread state afterwards. include
 * saves and restores the request's saved path fields, application and flags around the call.
 * dispatch overwrites the request's path fields and restores only the path.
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

class ServletRequestDispatcher implements RequestDispatcher {
  static final ByteString emptyPath = new ByteString("");
  
  ServletInstanceInfo servletInfo;
  ByteString path;
  ByteString pathInfo;
  ByteString queryString;
  private WebAppContext application;
  SegmentFileFilter resourcePrincipal;
  /**
   * When non-null, include and dispatch attach this file and resourcePrincipal to the request
   * before invoking the servlet.
   */
  File resourceFile;
  
  /**
   * Reads the response from the current thread, which must be an ApplicationServerThread or the
   * cast throws ClassCastException.
   */
  public DorbevelHttpServletResponse getCurrentResponse() {
    ApplicationServerThread thread =
      (ApplicationServerThread) Thread.currentThread();
    return thread.requestContext.currentResponse;
  }
  private void invokeFiltersAndServlet(
    ServletRequest request,
    ServletResponse response)
    throws IOException, ServletException {
    // see if the servlet is unavailable
    if (servletInfo.unavailable) {
      long now = System.currentTimeMillis();
      // Rejects the call with 503 while unavailability is permanent (-1) or still in the future. A
      // timed window also sends Retry-After in whole seconds, e.g. 5900 ms left gives 5.
      if (servletInfo.unavailableTime == -1L || servletInfo.unavailableTime > now) {
        // no retry time for permanent unavailability
        if (servletInfo.unavailableTime != -1L)
          ((HttpServletResponse) response).setHeader("Retry-After", String.valueOf((servletInfo.unavailableTime - now) / 1000));
        ((HttpServletResponse) response).sendError(HttpServletResponse.SC_SERVICE_UNAVAILABLE, servletInfo.unavailableReason);
        return;
      } else {
        // The window has passed, so the state is cleared under the servletInfo lock. The condition
        // is checked again there because another request may have changed it after the unlocked
        // read.
        synchronized (servletInfo) {
          if (servletInfo.unavailableTime != -1L && servletInfo.unavailableTime <= now) {
            servletInfo.unavailable = false;
            servletInfo.unavailableReason = null;
            servletInfo.unavailableTime = 0;
          }
        }
      }
    }

    // set the servlet for this thread
    ApplicationServerThread thread =
      (ApplicationServerThread) Thread.currentThread();
    // The previous servlet info and container context are kept so the finally blocks can put them
    // back once this call ends.
    ServletInstanceInfo old = thread.requestContext.currentRequest.currentServletInfo;
    thread.requestContext.currentRequest.currentServletInfo = servletInfo;
    // set the current container context
    ContextContainer oldContext = thread.containerContext.contextContainer;
    thread.containerContext.contextContainer = application;
    try {
      // A null holder array means the application has no filters, so control drops to the direct
      // service call below.
      FilterHolder[] filterHolders = application.filterHolders;
      if (filterHolders != null) {
        int i = 0;
        ByteString requestUri = path;

        // collect the filters whose mapping matches this servlet
        DorbevelHttpServletRequest dorbevelHttpServletRequest;
        // A wrapped request is not a DorbevelHttpServletRequest, so the thread's current request
        // is used to reach the chain pool and current servlet fields.
        if (request instanceof DorbevelHttpServletRequest)
          dorbevelHttpServletRequest =
            (DorbevelHttpServletRequest) request;
        else
          dorbevelHttpServletRequest =
            ((ApplicationServerThread) Thread
              .currentThread())
              .requestContext
              .currentRequest;

        // The first matching filter is called directly; each later match is appended to a linked
        // list from firstChain to nextChain, which that filter receives as its chain.
        Filter finalFilter = null;
        FilterChainEntry firstChain = null, nextChain = null;
        for (i = 0; i < filterHolders.length; ++i) {
          try {
            // A holder matches when the request path starts with nameBytes, ends with
            // classNameBytes and the servlet name equals descriptionBytes, and a null field
            // matches anything. For example, path /app/a.jsp matches nameBytes /app with
            // classNameBytes .jsp.
            FilterHolder mapping = filterHolders[i];

            // see if this filter is relevant
            if ((mapping.nameBytes == null
              || requestUri.startsWith(mapping.nameBytes))
              && (mapping.classNameBytes == null
                || requestUri.endsWith(mapping.classNameBytes))
              && (mapping.descriptionBytes == null || servletInfo.name.equals(mapping.descriptionBytes))) {
              if (finalFilter == null) {
                finalFilter = mapping.filterInstance;
                // The filter instance is loaded from the application's descriptor on first use and
                // cached in the holder.
                if (finalFilter == null) {
                  mapping.filterConfig =
                    application.getFilterDescriptor(mapping.descriptor);
                  mapping.filterInstance = mapping.filterConfig.filterInstance;
                  finalFilter = mapping.filterInstance;
                }
                // While a filter reload is pending, a holder whose config is no longer current
                // triggers resetFilters and a fresh lookup, so the new instance is used.
                if (application.filterReloadPending == true && !mapping.filterConfig.isCurrent()) {
                  application.resetFilters();
                  mapping.filterConfig = application.getFilterDescriptor(mapping.descriptor);
                  mapping.filterInstance = mapping.filterConfig.filterInstance;
                  finalFilter = mapping.filterInstance;
                }
              }
              else {
                if (firstChain == null) {
                  // Chain entries come from the request's pool when it has any and are only
                  // allocated when the pool is empty.
                  if (dorbevelHttpServletRequest.chainPoolSize == 0)
                    nextChain = new FilterChainEntry();
                  else
                    nextChain =
                      dorbevelHttpServletRequest.chainPool[--dorbevelHttpServletRequest
                        .chainPoolSize];
                  firstChain = nextChain;

                  if (mapping.filterInstance == null) {
                    mapping.filterConfig =
                      application.getFilterDescriptor(mapping.descriptor);
                    mapping.filterInstance = mapping.filterConfig.filterInstance;
                  }
                  if (application.filterReloadPending == true && !mapping.filterConfig.isCurrent()) {
                    application.resetFilters();
                    mapping.filterConfig = application.getFilterDescriptor(mapping.descriptor);
                    mapping.filterInstance = mapping.filterConfig.filterInstance;
                  }
                  if (firstChain == null)
                    throw new NullPointerException("firstChain was null");
                  if (mapping == null)
                    throw new NullPointerException("mapping was null");
                  firstChain.filter = mapping.filterInstance;
                } else {
                  // Appends a further entry, pooled or new, after the current tail and makes it
                  // the tail.
                  if (dorbevelHttpServletRequest.chainPoolSize == 0)
                    nextChain = nextChain.next = new FilterChainEntry();
                  else {
                    FilterChainEntry newChain =
                      dorbevelHttpServletRequest.chainPool[--dorbevelHttpServletRequest
                        .chainPoolSize];
                    nextChain.next = newChain;
                    nextChain = newChain;
                  }

                  if (mapping.filterInstance == null) {
                    mapping.filterConfig =
                      application.getFilterDescriptor(mapping.descriptor);
                    mapping.filterInstance = mapping.filterConfig.filterInstance;
                  }
                   if (application.filterReloadPending == true && !mapping.filterConfig.isCurrent()) {
                     application.resetFilters();
                      mapping.filterConfig = application.getFilterDescriptor(mapping.descriptor);
                      mapping.filterInstance = mapping.filterConfig.filterInstance;
                  }
                  nextChain.filter = mapping.filterInstance;
                }
              }
            }
          } catch (InstantiationException exc) {
            // A failure to create a filter surfaces as ServletException with the same message.
            throw new ServletException(exc.getMessage());
          }
        }
        // invoke the first matching filter with the rest of the chain
        if (finalFilter != null) {
          // The request's current servlet and dispatcher are swapped for this call and put back in
          // the finally block.
          Servlet oldServlet = dorbevelHttpServletRequest.currentServlet;
          FileRequestDispatcher oldDispatcher = dorbevelHttpServletRequest.currentDispatcher;
          Servlet nrp;
          // Single-threaded servlets lend an instance for this call, which is released afterwards;
          // others share one instance.
          if (servletInfo.singleThreaded)
            nrp = servletInfo.allocateServlet();
          else
            nrp = servletInfo.servlet;
          try {

            dorbevelHttpServletRequest.currentServlet = nrp;
            dorbevelHttpServletRequest.currentDispatcher = null;
            // The tail's next is cleared because a pooled entry can still point at an entry from
            // an earlier use. With no tail, the filter gets the empty chain.
            if (nextChain != null) {
              nextChain.next = null;
              finalFilter.doFilter(request, response, firstChain);
            } else
              finalFilter.doFilter(
                request,
                response,
                DefaultFilterChain.emptyChain);
          } finally {
            dorbevelHttpServletRequest.currentServlet = oldServlet;
            dorbevelHttpServletRequest.currentDispatcher = oldDispatcher;
            if (servletInfo.singleThreaded)
              servletInfo.releaseServlet(nrp);
            // Each entry from firstChain to nextChain goes back into the request's pool, which
            // starts at two slots and doubles when full; e.g. returning a third entry to a full
            // pool of 2 grows it to 4.
            if (firstChain != null) {
              for (;;) {
                if (dorbevelHttpServletRequest.chainPoolSize == 0) {
                  if (dorbevelHttpServletRequest.chainPool == null)
                    dorbevelHttpServletRequest.chainPool =
                      new FilterChainEntry[2];
                  if (firstChain == null)
                    throw new NullPointerException();
                  dorbevelHttpServletRequest.chainPool[0] = firstChain;
                  dorbevelHttpServletRequest.chainPoolSize = 1;
                } else {
                  if (dorbevelHttpServletRequest.chainPoolSize
                    >= dorbevelHttpServletRequest.chainPool.length) {
                    FilterChainEntry newChain[] =
                      new FilterChainEntry[dorbevelHttpServletRequest
                        .chainPool
                        .length
                        * 2];
                    System
                      .arraycopy(
                        dorbevelHttpServletRequest.chainPool,
                        0,
                        newChain,
                        0,
                        dorbevelHttpServletRequest.chainPool.length);
                    dorbevelHttpServletRequest.chainPool = newChain;
                  }
                  if (firstChain == null)
                    throw new NullPointerException();
                  dorbevelHttpServletRequest
                    .chainPool[dorbevelHttpServletRequest.chainPoolSize++] =
                    firstChain;
                }
                // nextChain is the tail, so the walk stops after returning it and never follows
                // its cleared next link.
                if(firstChain == nextChain)
                  break;
                firstChain = firstChain.next;
              }
            }
          }
          // The filter path ends here; the direct service call below is used only when no filter
          // matched.
          return;
        }
      }

      // No filter matched, so the servlet is served directly, with a borrowed instance for
      // single-threaded servlets.
      if (servletInfo.singleThreaded) {
        Servlet nrp = servletInfo.allocateServlet();
        try {
          nrp.service(request, response);
        } finally {
          servletInfo.releaseServlet(nrp);
        }
      } else {
        servletInfo.servlet.service(request, response);
      }
    } catch (javax.servlet.UnavailableException sue) {
          try {
      // A positive count marks the servlet unavailable until that time, e.g. 30 seconds gives now
      // plus 30000 ms. A count of -1 marks it permanently unavailable. The exception is
      // rethrown so the current request fails, and later requests get the 503 checked at the top.
      int seconds = sue.getUnavailableSeconds();
      synchronized (servletInfo) {
      // A count of 0, or any negative count other than -1, records nothing, and the exception is
      // still rethrown.
      if (seconds > 0) {
        servletInfo.unavailableTime =
          System.currentTimeMillis() + seconds * 1000;
        servletInfo.unavailableReason =
          sue.getLocalizedMessage();
        servletInfo.unavailable = true;
      } else if (seconds == -1) {
        servletInfo.unavailableReason =
          sue.getLocalizedMessage();
        servletInfo.unavailable = true;
        servletInfo.unavailableTime = -1;
      }
      }
      throw sue;
        } finally {
          // Restores the thread's servlet info and container context before the exception leaves.
          thread.requestContext.currentRequest.currentServletInfo = old;
          thread.containerContext.contextContainer = oldContext;
        }
    } catch (Throwable t) {
      // ServletException and IOException pass through unchanged; anything else, including runtime
      // exceptions and errors, is wrapped with the original as cause. UnavailableException is
      // handled by the earlier catch and does not reach here.
      try {
      if (t instanceof ServletException) {
        throw (ServletException) t;
      } else if (t instanceof IOException) {
        throw (IOException) t;
      }

      // Unknown error
      throw new ServletException("Error in servlet: " + t, t);
      } finally{
       thread.requestContext.currentRequest.currentServletInfo = old;
       thread.containerContext.contextContainer = oldContext;
      }
    } finally {
     // Runs on every exit, including a normal return and the filter path's early return.
     thread.requestContext.currentRequest.currentServletInfo = old;
     thread.containerContext.contextContainer = oldContext;
    }
  }

  public String toString() {
    return "Servlet: " + servletInfo.name;
  }

  /**
   * Runs the target with the request's saved path fields, application and flags switched to this
   * dispatcher's values, and restores the caller's values afterwards even if the target throws.
   */
  public void include(ServletRequest request, ServletResponse response)
    throws ServletException, IOException {
    ByteString oldPath = emptyPath;
    ByteString oldPathInfo = emptyPath;
    ByteString oldQueryString = emptyPath;
    WebAppContext oldApplication = application;
    int filterIndex = 0;
    int chainIndex = 0;
        // Falls back to the thread's current request and response when wrappers are passed in.
        DorbevelHttpServletRequest dorbevelHttpServletRequest = request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : getCurrentRequest();
    DorbevelHttpServletResponse dorbevelHttpServletResponse = response instanceof DorbevelHttpServletResponse ? (DorbevelHttpServletResponse) response : getCurrentResponse();
    ByteString oldForwardPath = dorbevelHttpServletRequest.savedPath;
    dorbevelHttpServletRequest.savedPath = this.path;
    ByteString oldPathInfo2 = dorbevelHttpServletRequest.savedPathInfo;
    dorbevelHttpServletRequest.savedPathInfo = this.pathInfo;
    ByteString oldQueryString2 =
      dorbevelHttpServletRequest.savedQueryString;
    dorbevelHttpServletRequest.savedQueryString = this.queryString;
    WebAppContext oldSavedApplication =
      dorbevelHttpServletRequest.savedApplication;
    // The caller's application is parked in savedApplication while the target's application is
    // active, and is recovered from there in the finally block.
    dorbevelHttpServletRequest.savedApplication =
      dorbevelHttpServletRequest.application;
    dorbevelHttpServletRequest.application = application;
    byte oldRequestFlags = dorbevelHttpServletRequest.requestFlags;
    byte oldResponseFlags =
      dorbevelHttpServletResponse.responseFlags;
    byte newResponseFlags = dorbevelHttpServletResponse.responseFlags;
    // The included target starts with cleared request and response flags.
    dorbevelHttpServletResponse.responseFlags = 0;
    dorbevelHttpServletRequest.requestFlags = 0;
    if (resourceFile != null)
      dorbevelHttpServletRequest.setResource(resourceFile, resourcePrincipal, true);
    try {
      
      invokeFiltersAndServlet(request, response);
    } finally {
      // Buffered writer output is flushed before the caller's state comes back.
      if(dorbevelHttpServletResponse.writer != null)
        dorbevelHttpServletResponse.writer.flush();
      dorbevelHttpServletResponse.responseFlags = newResponseFlags;
      dorbevelHttpServletRequest.savedPath = oldForwardPath;
      dorbevelHttpServletRequest.savedPathInfo = oldPathInfo2;
      dorbevelHttpServletRequest.savedQueryString = oldQueryString2;
      dorbevelHttpServletRequest.requestFlags = oldRequestFlags;
      dorbevelHttpServletResponse.responseFlags = oldResponseFlags;
      // application must be read back from savedApplication before savedApplication itself is
      // restored, or the caller's application would be lost.
      dorbevelHttpServletRequest.application =
        dorbevelHttpServletRequest.savedApplication;
      dorbevelHttpServletRequest.savedApplication = oldSavedApplication;
      if(dorbevelHttpServletResponse.writer != null)
        dorbevelHttpServletResponse.writer.flush();
    }
  }

  /**
   * The application is required because invokeFiltersAndServlet reads its filters and context on
   * every call.
   */
  public ServletRequestDispatcher(
    WebAppContext application) {
    if (application == null)
      throw new NullPointerException("application was null");
    this.application = application;
  }
  public void setApplication(WebAppContext application) {
    if (application == null)
      throw new NullPointerException("application was null");
    this.application = application;
  }

  /**
   * Unlike include, this overwrites the request's path, pathInfo, queryString and application with
   * the target's. It also clears the saved fields so the request no longer carries include state.
   */
  public void dispatch(
    ServletRequest request,
    HttpServletResponse response)
    throws ServletException, IOException {

    DorbevelHttpServletRequest dorbevelHttpServletRequest = request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : getCurrentRequest();
    DorbevelHttpServletResponse dorbevelHttpServletResponse = response instanceof DorbevelHttpServletResponse ? (DorbevelHttpServletResponse) response : getCurrentResponse();
    ByteString oldForwardedTo = dorbevelHttpServletRequest.path;
    dorbevelHttpServletRequest.path = this.path;
    dorbevelHttpServletRequest.pathInfo = this.pathInfo;
    dorbevelHttpServletRequest.queryString = this.queryString;
    dorbevelHttpServletRequest.application = application;
    dorbevelHttpServletRequest.savedPath = null;
    dorbevelHttpServletRequest.savedPathInfo = null;
    dorbevelHttpServletRequest.savedQueryString = null;
    dorbevelHttpServletResponse.responseFlags = 0;
    // Defaults the content type to text/plain when neither an encoding nor a type has been set.
    if (dorbevelHttpServletResponse.characterEncoding == null
      && dorbevelHttpServletResponse.contentType == null) {
      dorbevelHttpServletResponse.setContentType("text/plain");
    }

    if (resourceFile != null) {
      dorbevelHttpServletRequest.setResource(
        resourceFile,
        resourcePrincipal,
        true);
    }
    try {
      // create the session first when the application requires one
      if (application.sessionRequired)
        ((HttpServletRequest) request).getSession(true);
      invokeFiltersAndServlet(request, response);
    } finally {
      // Only the path is restored, and only when it was non-null; pathInfo, queryString and
      // application keep the target's values.
      if (oldForwardedTo != null)
        dorbevelHttpServletRequest.path = oldForwardedTo;
    }
  }

  /**
   * Accepts only HTTP responses, records the forward target and then dispatches; a committed
   * response makes it throw IllegalStateException.
   */
  public void forward(ServletRequest request, ServletResponse response)
    throws ServletException, IOException {
    // only HTTP responses are supported
    HttpServletResponse httpResponse;
    try {
      httpResponse = (HttpServletResponse) response;
    } catch (ClassCastException exc) {
      throw new ServletException(
        "This resource only accepts HttpServletResponse instances");
    }
	// A server response keeps the path in forwardPath; any other response gets it as a
	// Content-Location header.
	if(httpResponse instanceof DorbevelHttpServletResponse)
		((DorbevelHttpServletResponse)httpResponse).forwardPath = path;
	else
		httpResponse.setHeader("Content-Location", path.toString());
	  
    if (httpResponse.isCommitted())
      throw new IllegalStateException("Response has already been committed");

    dispatch(request, httpResponse);
  }
  
  /**
   * Reads the request from the current thread, which must be an ApplicationServerThread.
   */
  public DorbevelHttpServletRequest getCurrentRequest() {
    ApplicationServerThread thread =
      (ApplicationServerThread) Thread.currentThread();
    return thread.requestContext.currentRequest;
  }

}
