/*
 * Implements form-based login: credentials come from the j_username and j_password request
 * parameters, and an unauthenticated client is shown the configured login page or login error
 * page, either by redirecting to the context path plus page path or by dispatching to it. Before a
 * page is shown, both reject and forward record the original request on the session through
 * markLoggedIn (status bit 1, method, parameters, path). In reject, bit 2 of the session status,
 * when set, selects the error page and is cleared once used. When the application has no
 * dispatcher for a page, a 404 ErrorRequestDispatcher, wrapped by
 * FilteredDispatcher.createDispatcher so filters still apply, is forwarded to instead.
 */
package com.dorbevel;

import com.dorbevel.server.http.DorbevelHttpServletRequest;
import com.dorbevel.server.http.DorbevelHttpServletResponse;
import com.dorbevel.server.http.DorbevelHttpSession;
import com.dorbevel.server.http.DorbevelPageContext;
import com.dorbevel.server.http.HttpAuthenticator;
import com.dorbevel.util.ByteString;

import java.io.IOException;
import java.net.PasswordAuthentication;

import javax.servlet.RequestDispatcher;
import javax.servlet.ServletException;
import javax.servlet.ServletRequest;
import javax.servlet.ServletResponse;
import javax.servlet.http.HttpServletRequest;
import javax.servlet.http.HttpServletResponse;
import javax.servlet.http.HttpSession;

public class FormAuthenticator implements HttpAuthenticator, RequestDispatcher {
  /**
   * Page paths relative to the context path; the constructor makes the error page fall back to the
   * login page.
   */
  protected ByteString loginPage, loginErrorPage;
  protected boolean useRedirect;

  public String getRealm() {
    return "FORM";
  }

  /**
   * Returns null when j_username is absent; a missing j_password becomes an empty char array, so a
   * username alone still yields credentials.
   */
  public static PasswordAuthentication extractCredentials(HttpServletRequest request) {
    String user = request.getParameter("j_username");
    String pwd = request.getParameter("j_password");
    
    DorbevelHttpServletRequest evr = (DorbevelHttpServletRequest) request;

    // The cast and the dispatchState reset happen before the username check, so a request without
    // credentials is also reset, and a request of another type throws ClassCastException.
    evr.dispatchState = 0;

    PasswordAuthentication pa = null;

    if (user == null)
      return null;

    char[] passwordChars = (pwd != null) ? pwd.toCharArray() : new char[0];

    // Creates a session if none exists so that later steps, such as reject reading the session
    // status, find one.
    request.getSession(true); 

    return new PasswordAuthentication(user, passwordChars);
  }

  public PasswordAuthentication getAuthentication(HttpServletRequest request) {
    return extractCredentials(request);
  }

  public void reject(HttpServletRequest req, HttpServletResponse response) throws IOException, ServletException {
    DorbevelHttpServletRequest request = req instanceof DorbevelHttpServletRequest ? ((DorbevelHttpServletRequest) req) : null;
    // no-cache makes caches revalidate instead of reusing the login page response.
    response.setHeader("Cache-Control", "no-cache");
    
    // obtain the input stream, ignoring any failure
    try {
      // Called only for its effect on the request; any failure, including an Error, is ignored.
      req.getInputStream();
    } catch (Throwable t) {
    }

    HttpSession session = req.getSession();
    
    // The original request is recorded only for server sessions, so it can be replayed once login
    // succeeds.
    if (session instanceof DorbevelHttpSession)
      markLoggedIn((DorbevelHttpSession) session, req);

    // Bit 2 clear shows the login page; bit 2 set shows the error page and clears the bit.
    if ((((DorbevelHttpSession) session).status & 2) == 0) {
      if (useRedirect) {
        response.sendRedirect(req.getContextPath().concat(loginPage.toString()));
        return;
      }
      
      // The request's own response is used when the request is a server object; otherwise the
      // thread's current request and response are passed.
      RequestDispatcher disp = ((DorbevelHttpServletRequest) req).application.createDispatcher(loginPage, request != null ? request : DorbevelPageContext.getThreadRequest(),
                                                                                               request != null ? request.response : DorbevelPageContext.getThreadResponse(), false);
                
      if (disp == null) {
        disp = FilteredDispatcher.createDispatcher( request.application, request, request.requestPath,
                                                   new ErrorRequestDispatcher( HttpServletResponse.SC_NOT_FOUND,
                                                       "Could not find form-login page: '"+loginPage+'\'')
            );
      }
      
      if (request != null) {
        // While the page is forwarded to, the include fields mirror the request's current path,
        // application, servlet path and path info; the finally block nulls them again.
        request.includeRequestPath = request.requestPath;
        request.includeApplication = request.application;
        request.includeServletPath = request.servletPath;
        request.includePathInfo = request.pathInfo;
      }

      try {
        disp.forward(req, response);
      } finally {
        if (request != null) {
          request.includeRequestPath = null;
          request.includeApplication = null;
          request.includeServletPath = null;
          request.includePathInfo = null;
        }
      }
    } else {
      ((DorbevelHttpSession) session).status &= ~2; // reset it
      
      if (useRedirect) {
        response.sendRedirect(req.getContextPath().concat(loginErrorPage.toString()));
        return;
      }

      RequestDispatcher disp = ((DorbevelHttpServletRequest) req).application.createDispatcher(loginErrorPage, request, request.response, false);
      
      if (disp == null) {
        disp = FilteredDispatcher.createDispatcher(request.application, request, request.requestPath, new ErrorRequestDispatcher(HttpServletResponse.SC_NOT_FOUND, "Could not find form-login-error page: '"+loginErrorPage+'\''));
      }
      
      if (request != null) {
        request.includeRequestPath = request.requestPath;
        request.includeApplication = request.application;
        request.includeServletPath = request.servletPath;
        request.includePathInfo = request.pathInfo;
      }

      try {
        disp.forward(req, response);
      } finally {
        if (request != null) {
          request.includeRequestPath = null;
          request.includeApplication = null;
          request.includeServletPath = null;
          request.includePathInfo = null;
        }
      }
    }
  }

  /**
   * An include renders exactly what a forward would.
   */
  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException {
    forward(request, response);
    return;
  }

  /**
   * When used as a dispatcher, a request without j_username gets the login page and one carrying
   * it gets the login error page.
   */
  public void forward(ServletRequest req, ServletResponse res) throws ServletException, IOException {
    HttpServletRequest request = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;
    HttpSession session = request.getSession();

    if ((session instanceof DorbevelHttpSession) && (request instanceof DorbevelHttpServletRequest)) {
      // The result is discarded; the call is made before markLoggedIn reads getRequestParameters.
      request.getParameter("");
      markLoggedIn((DorbevelHttpSession) session, request);
    }
    
    // obtain the input stream, ignoring any failure
    try {
      request.getInputStream();
    } catch (Throwable t) {
    }
    
    String user = req.getParameter("j_username");

    if (user == null) {
      if (useRedirect) {
        response.sendRedirect(request.getContextPath().concat(loginPage.toString()));
        return;
      }

      RequestDispatcher disp = ((DorbevelHttpServletRequest) request).application.createDispatcher(loginPage,
                                          request instanceof DorbevelHttpServletRequest ? (DorbevelHttpServletRequest) request : DorbevelPageContext.getThreadRequest(),
                                          response instanceof DorbevelHttpServletResponse ? (DorbevelHttpServletResponse) response : DorbevelPageContext.getThreadResponse(), false);

      if (disp == null) {
        // Here the filter chain for the 404 fallback is looked up by the request URI, whereas
        // reject uses the request's requestPath.
        disp = FilteredDispatcher.createDispatcher( ((DorbevelHttpServletRequest) request).application, (DorbevelHttpServletRequest) request,
                                                   new ByteString(request.getRequestURI()),
                                                   new ErrorRequestDispatcher(HttpServletResponse.SC_NOT_FOUND, "Could not find form-login page: '"+loginPage+'\''));
      }
      
      disp.forward(request, response);
      return;
    } else {
      if (useRedirect) {
        response.sendRedirect(request.getContextPath().concat(loginErrorPage.toString()));
        return;
      }

      DorbevelHttpServletRequest ex = (request instanceof DorbevelHttpServletRequest) ? (DorbevelHttpServletRequest) request : DorbevelPageContext.getThreadRequest();
      RequestDispatcher disp = ex.application.createDispatcher(loginErrorPage, ex, ex.response, false);
        
      if (disp == null) {
        disp = FilteredDispatcher.createDispatcher(((DorbevelHttpServletRequest) request).application, (DorbevelHttpServletRequest) request, new ByteString(request.getRequestURI()), new ErrorRequestDispatcher(HttpServletResponse.SC_NOT_FOUND, "Could not find form-login-error page: '"+loginErrorPage+'\''));
      }
      
      disp.forward(request, response);
      return;
    }
  }

  /**
   * Sets bit 1 and stores the method, parameters and a clone of the request path on the session;
   * any request that is not a DorbevelHttpServletRequest throws ClassCastException.
   */
  protected static void markLoggedIn(DorbevelHttpSession session, HttpServletRequest request) {
    session.status |= 1;
    session.loginMethod = request.getMethod();
    session.loginParameters = ((DorbevelHttpServletRequest) request).getRequestParameters();
    session.loginPath = (ByteString) ((DorbevelHttpServletRequest) request).requestPath.clone();
  }

  /**
   * A null error page reuses the login page; redirect chooses sendRedirect over dispatching for
   * both pages.
   */
  public FormAuthenticator(String loginPage, String loginErrorPage, boolean redirect) {
    if (loginErrorPage == null)
      loginErrorPage = loginPage;

    this.loginPage = new ByteString(loginPage);
    this.loginErrorPage = new ByteString(loginErrorPage);
    this.useRedirect = redirect;
  }
}
