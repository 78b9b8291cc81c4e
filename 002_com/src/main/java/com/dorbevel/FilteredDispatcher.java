/*
 * Wraps a request dispatcher so that the web application's filter chain runs before the target is
 * reached. createFilteredDispatcher asks the request for the chain matching a path and returns the
 * plain dispatcher when there is none. Otherwise forward or include rewrites the server request's
 * path fields, runs doFilterChain, and restores saved state in finally blocks. doFilterChain makes
 * this object the request's current servlet, and its service method passes the call on to the
 * wrapped dispatcher: include when an include path is set on the current request, forward
 * otherwise. Request and response state is read from the server thread executing the call.
 */
package com.dorbevel;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.ContextContainer;
import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.util.ByteString;

import java.io.IOException;

import javax.servlet.FilterChain;
import javax.servlet.RequestDispatcher;
import javax.servlet.Servlet;
import javax.servlet.ServletConfig;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletResponse;

class FilteredDispatcher implements RequestDispatcher, Servlet
{
  /**
   * Application made current on the request and the thread while the chain runs.
   */
  private WebAppContext     application;     
  private FilterChain       filterChain;     
  private RequestDispatcher dispatcher;      

// For pathinfo and servletpath

  ByteString                pathPrefix;      
  /**
   * path replaces the request's path on forward or its include path on include. pathPrefix and
   * pathInfo are copied onto the request the same way.
   */
  ByteString                path;            
  ByteString                pathInfo;

// Constructor. Takes a filter chain, a dispatcher to ultimately invoked and
//  a path.

  public FilteredDispatcher(WebAppContext application, FilterChain filterChain, RequestDispatcher dispatcher, ByteString path)
  {
    if (application == null)
    { throw new NullPointerException("application was null"); }
    this.application = application;
    this.filterChain = filterChain;
    this.dispatcher  = dispatcher;
    this.path        = path;
  }
  
// Creator. Creates, if necessary, a filtered dispatcher, given the request and
//  the unfiltered dispatcher. If the request yields no FilterChain for the
//  path, the unfiltered dispatcher is returned.

  static final ByteString EMPTY = new ByteString("");

  /**
   * Example: if no filter maps to path, the given dispatcher comes back unchanged and no wrapper
   * is built. A null application only fails once a chain exists, inside the constructor.
   */
  public static RequestDispatcher createFilteredDispatcher(WebAppContext application, DorbevelHttpServletRequest request, ByteString path, RequestDispatcher dispatcher) throws ServletException
  {
    if (request == null)
    { throw new NullPointerException("request was null"); }
        
    FilterChain filterChain = request.getFilterChain(path, null);
    
    if (filterChain == null)
    {
      return dispatcher;
    }
    else
    {
      return new FilteredDispatcher(application, filterChain, dispatcher, path);
    }
  }
    
  public void init(ServletConfig config) { }
  public ServletConfig getServletConfig() { return null; }
  public String getServletInfo() { return ""; }
  public void destroy() { }
  public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException
  { 
    // A non-null include path marks an include in progress, so an included target is included and
    // a forwarded one forwarded.
    DorbevelHttpServletRequest ereq = getCurrentRequest();
        if (ereq.includePath != null)
        {
            this.dispatcher.include(request, response);
        }
        else
        {
            this.dispatcher.forward(request, response);
        }
    }
  
  public DorbevelHttpServletRequest getCurrentRequest()
  { 
    // Works only on the server's own worker threads; on any other thread the cast throws
    // ClassCastException.
    return ((ApplicationServerThread) Thread.currentThread()).state.request;
  }
  
  public DorbevelHttpServletResponse getCurrentResponse()
  {
    return ((ApplicationServerThread) Thread.currentThread()).state.response;
  }
  
  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    HttpServletResponse httpResponse; 
    
    try
    {
      // A non-HTTP response becomes a ServletException rather than a ClassCastException.
      httpResponse      = (HttpServletResponse) response;
    } 
        
    catch (ClassCastException e)
      {
      throw new ServletException("This resource only accepts " +
                   "HttpServletResponse instances");
      }
    doForward(request, httpResponse);
  }
  
  /**
   * Only the path is put back after the chain. The cleared include fields, new prefix, info and
   * application, and the zeroed response flags stay in place, and a null old path leaves the new
   * path set.
   */
  public void doForward(ServletRequest request, HttpServletResponse response) throws ServletException, IOException
  {
    // A wrapped request or response is not an Dorbevel type, so the thread's current one is
    // updated instead.
    DorbevelHttpServletRequest ereq  = (request  instanceof DorbevelHttpServletRequest)
            ? (DorbevelHttpServletRequest)request
            : getCurrentRequest();
    DorbevelHttpServletResponse eres = (response instanceof DorbevelHttpServletResponse)
            ? (DorbevelHttpServletResponse)response
            : getCurrentResponse();
    
    // Save old values of things
    
    ByteString oldPath = ereq.path;

    // A forward clears the include attributes
    ereq.includePathPrefix = null;
    ereq.includePath       = null;
    ereq.includePathInfo   = null;
    
    // New path
    ereq.path              = this.path;
      
    // reset flags for response
    eres.dispatchFlags     = 0;
    
    // mark new path
    ereq.pathPrefix        = this.pathPrefix;
    ereq.pathInfo          = this.pathInfo;
    ereq.application       = this.application;
    
    // A text/plain default is set only when no writer has been obtained and no content type has
    // been chosen yet.
    if (eres.writer == null && eres.contentType == null)
    {
      eres.setContentType("text/plain");
    }

    try
    {
      doFilterChain(request, response); 
    }
    finally
    {
          if (oldPath != null)
          {
              ereq.path = oldPath;
          }
    }
  }
  
  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
  {
    ByteString oldIncludePathPrefix  = FilteredDispatcher.EMPTY;
    ByteString oldIncludePath        = FilteredDispatcher.EMPTY;
    ByteString oldIncludePathInfo    = FilteredDispatcher.EMPTY;
    WebAppContext oldApplication = this.application;
    int oldPathLength, oldPathFilterCount;
    
    DorbevelHttpServletRequest  ereq = (request  instanceof DorbevelHttpServletRequest) 
                                      ? (DorbevelHttpServletRequest)request 
                                      : getCurrentRequest();
    DorbevelHttpServletResponse eres = (response instanceof DorbevelHttpServletResponse)
                                      ? (DorbevelHttpServletResponse)response 
                                      : getCurrentResponse
                                        ();
    
    // Save old values of things
    oldIncludePath        = ereq.includePath;
    // Each include field is swapped for this dispatcher's value and the old one saved, so nested
    // includes unwind in reverse order.
    ereq.includePath                = this.path;
    
    oldIncludePathPrefix  = ereq.includePathPrefix;
    ereq.includePathPrefix          = this.pathPrefix;
    
    oldIncludePathInfo    = ereq.includePathInfo;
    ereq.includePathInfo            = this.pathInfo;
    
    oldApplication        = ereq.includeApplication;
    // The outer application is parked in includeApplication while the target's application becomes
    // current; the finally block reverses both swaps.
    ereq.includeApplication         = ereq.application;
    ereq.application                = this.application;
    byte oldDispatchFlags         = ereq.dispatchFlags;
    byte oldResponseDispatchFlags = eres.dispatchFlags;
    byte oldResponseFlags         = eres.dispatchFlags;
    
    // Request and response dispatch flags start at zero inside the include and get their saved
    // values back afterwards.
    eres.dispatchFlags  = 0;
    ereq.dispatchFlags  = 0;
    
    try
    {
      doFilterChain(request, response); 
    }
    finally
    {
      // Output is flushed before and after restoring state, so included content is pushed out even
      // when the chain throws.
      if (eres.outputBuffer != null)
        eres.outputBuffer.flush();
      
      // restore things
      eres.dispatchFlags     = oldResponseFlags;
      
      ereq.includePath       = oldIncludePath;
      ereq.includePathPrefix = oldIncludePathPrefix;
      ereq.includePathInfo   = oldIncludePathInfo;
      
      ereq.dispatchFlags     = oldDispatchFlags;
      eres.dispatchFlags     = oldResponseDispatchFlags;
      
      ereq.application = ereq.includeApplication;
      ereq.includeApplication = oldApplication;
      
      if (eres.outputBuffer != null)
        eres.outputBuffer.flush();
    }
  }
  
  private void doFilterChain(ServletRequest request, ServletResponse response) throws IOException, ServletException
  {
    // The thread's context container is switched to this application for the chain. The outer
    // finally restores it even if restoring the servlet fields fails.
    ApplicationServerThread th = (ApplicationServerThread)Thread.currentThread();
    ContextContainer oldContextContainer = th.executionContext.contextContainer;
    th.executionContext.contextContainer = this.application;
    
    DorbevelHttpServletRequest ereq = getCurrentRequest();
    
    try
    {
      Servlet oldServlet                         = ereq.currentServlet;
      FileRequestDispatcher oldFileDispatcher    = ereq.currentDispatcher;
      
      try
      {
        // The current dispatcher is cleared, so code in the chain does not see the caller's file
        // dispatcher while this wrapper acts as the servlet.
        ereq.currentServlet     = this;
        ereq.currentDispatcher  = null;
        
        filterChain.doFilter(request, response);
      }
      finally
      {
        // Don't forget to restore invariants...
        ereq.currentServlet     = oldServlet;
        ereq.currentDispatcher  = oldFileDispatcher;
      }
    }
    finally
    {
      th.executionContext.contextContainer = oldContextContainer;
    }
  }
  
  public String toString()
  {
    return "Filtered " + this.dispatcher;
  }
}
