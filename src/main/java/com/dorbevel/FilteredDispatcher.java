/*
 * Wraps another RequestDispatcher so that an include or forward first runs the filter chain
 * matched for the target path before the request reaches the wrapped dispatcher. include and
 * forward rewrite fields of the server's own request and response objects in place (include paths,
 * request path, application, dispatch and output states), call invokeWithFilters, and restore
 * saved fields in finally blocks. invokeWithFilters swaps the thread's context container and the
 * request's current servlet for the duration of the chain. When this object is invoked as a
 * Servlet, service chooses include or forward on the wrapped dispatcher by whether
 * includeRequestPath is set, so the path fields must be assigned before the chain runs. Instances
 * come from createDispatcher, which returns the plain dispatcher when no filter chain matches.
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

class FilteredDispatcher implements RequestDispatcher, Servlet {
  static final ByteString EMPTY_PATH = new ByteString("");

  /**
   * Target path given at construction; include installs it as the include path and forward as the
   * request path.
   */
  ByteString requestPath;
  ByteString pathInfo;
  ByteString queryString;

  private WebAppContext application;
  private FilterChain filterChain;
  private RequestDispatcher dispatcher;

  /**
   * Reads the request from the current thread's send queue; the cast means this only works on
   * ApplicationServerThread threads, and any other thread gets a ClassCastException.
   */
  public DorbevelHttpServletRequest currentRequest() {
    return ((ApplicationServerThread) Thread.currentThread()).sendQueue.request;
  }

  public DorbevelHttpServletResponse currentResponse() {
    return ((ApplicationServerThread) Thread.currentThread()).sendQueue.response;
  }

  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    // Request or response objects of other types fall back to the thread's current ones, so the
    // field updates below land on the server's own objects.
    DorbevelHttpServletRequest req = request instanceof DorbevelHttpServletRequest ? ((DorbevelHttpServletRequest) request) : currentRequest();
    DorbevelHttpServletResponse res = response instanceof DorbevelHttpServletResponse ? ((DorbevelHttpServletResponse) response) : currentResponse();

    // will be used to rejoin the request with the original one

    ByteString oldRequestPath = req.includeRequestPath;
    // Each include field is saved before being overwritten, so a nested include hands the outer
    // include's values back on exit.
    req.includeRequestPath = requestPath;

    ByteString oldPathInfo = req.includePathInfo;
    req.includePathInfo = pathInfo;

    ByteString oldQueryString = req.includeQueryString;
    req.includeQueryString = queryString;

    WebAppContext oldInclude = req.includeApplication;
    // The caller's application is parked in includeApplication so the finally block can put it
    // back into req.application after the target has run under this dispatcher's application.
    req.includeApplication = req.application;

    req.application = application;

    byte oldDispatchState = req.dispatchState;
    byte oldResponseState = res.outputState;
    byte responseNewState = res.outputState;

    // Zeroing both states gives the included resource a fresh start; the saved values are put back
    // in the finally block.
    res.outputState = 0;
    req.dispatchState = 0;

    try {
      invokeWithFilters(request, response);
    } finally {
      // The writer is flushed once before the states are restored and once after.
      if (res.writer != null)
        res.writer.flush();

      res.outputState = responseNewState;

      // restore include information
      req.includeRequestPath = oldRequestPath;
      req.includePathInfo = oldPathInfo;
      req.includeQueryString = oldQueryString;
      req.dispatchState = oldDispatchState;
      res.outputState = oldResponseState;
      // Order matters: req.application must be read back from includeApplication before
      // includeApplication is overwritten with the outer include's value.
      req.application = req.includeApplication;
      req.includeApplication = oldInclude;

      if (res.writer != null)
        res.writer.flush();
    }

    return;
  }

  /**
   * A non-HTTP response is reported as a ServletException rather than an unchecked
   * ClassCastException.
   */
  public void forward(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    HttpServletResponse res;

    try {
      res = (HttpServletResponse) response;
    } catch (ClassCastException e) {
      throw new ServletException("This resource only accepts HttpServletResponse instances");
    }

    forwardInternal(request, res);
  }

  public void forwardInternal(ServletRequest request, HttpServletResponse response) throws ServletException, IOException {
    DorbevelHttpServletRequest req = request instanceof DorbevelHttpServletRequest ? ((DorbevelHttpServletRequest) request) : currentRequest();
    DorbevelHttpServletResponse res = response instanceof DorbevelHttpServletResponse ? ((DorbevelHttpServletResponse) response) : currentResponse();

    // will be used to rejoin the request with the original one
    ByteString oldRequestPath = req.requestPath;

    // Clearing the include fields makes service choose forward on the wrapped dispatcher, since it
    // tests includeRequestPath.
    req.includePathInfo = null;
    req.includeRequestPath = null;
    req.includeQueryString = null;
    req.requestPath = requestPath;

    res.outputState = 0;

    req.pathInfo = pathInfo;
    req.queryString = queryString;
    req.application = application;

    // The text/plain default applies only when neither the byte form nor the string form of the
    // content type has been set.
    if ((res.contentTypeBytes == null) && (res.contentType == null))
      res.setContentType("text/plain");

    try {
      invokeWithFilters(request, response);
    } finally {
      // Only requestPath is put back after the forward; pathInfo, queryString and application keep
      // the forward target's values, and a null original path leaves the target path in place.
      if (oldRequestPath != null)
        req.requestPath = oldRequestPath;
    }

    return;
  }

  // will invoke the given dispatcher with the correct filter chain
  private final void invokeWithFilters(ServletRequest request, ServletResponse response) throws IOException, ServletException {
    ApplicationServerThread thread = (ApplicationServerThread) Thread.currentThread();
    // The thread's context container is switched to this dispatcher's application for the chain
    // and restored in the outer finally, even if the chain throws.
    ContextContainer old = thread.threadState.contextContainer;
    thread.threadState.contextContainer = application;

    DorbevelHttpServletRequest req = currentRequest();

    try {
      // The request's current servlet and dispatcher are saved, set to this object and null for
      // the chain, then restored in the inner finally before the context container is.
      Servlet oldCurrentServlet = req.currentServlet;
      FileRequestDispatcher disp = req.currentDispatcher;

      try {
        req.currentServlet = this;
        req.currentDispatcher = null;

        filterChain.doFilter(request, response);
      } finally {
        req.currentServlet = oldCurrentServlet;
        req.currentDispatcher = disp;
      }
    } finally {
      thread.threadState.contextContainer = old;
    }
  }

  public String toString() {
    return "Filtered "+dispatcher;
  }

  public void init(ServletConfig config) {
    return;
  }

  /**
   * include leaves includeRequestPath set to this dispatcher's path while forward clears it, so
   * the same filtered call can go on as either.
   */
  public void service(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    DorbevelHttpServletRequest req = currentRequest();

    if (req.includeRequestPath != null)
      dispatcher.include(request, response);
    else
      dispatcher.forward(request, response);
  }

  public String getServletInfo() {
    return "";
  }

  public void destroy() {
    return;
  }

  public ServletConfig getServletConfig() {
    return null;
  }

  /**
   * A null request is rejected with its own message; when request.getFilterChain finds no chain
   * for the path, the given dispatcher is returned unchanged, so callers receive a wrapper only
   * when filters apply.
   */
  public static RequestDispatcher createDispatcher(WebAppContext application, DorbevelHttpServletRequest request, ByteString requestPath, RequestDispatcher dispatcher) throws ServletException {
    if (request == null)
      throw new NullPointerException("request was null");

    FilterChain filterChain = request.getFilterChain(requestPath, null);

    if (filterChain == null)
      return dispatcher;

    return new FilteredDispatcher(application, filterChain, dispatcher, requestPath);
  }

  /**
   * The application must be non-null because invokeWithFilters installs it as the thread's context
   * container.
   */
  public FilteredDispatcher(WebAppContext application, FilterChain filterChain, RequestDispatcher dispatcher, ByteString reqPath) {
    if (application == null)
      throw new NullPointerException("application was null");

    this.application = application;
    this.filterChain = filterChain;
    this.dispatcher = dispatcher;
    this.requestPath = reqPath;
  }
}
