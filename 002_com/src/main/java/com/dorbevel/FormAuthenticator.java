/*
 * Implements form-based login. Credentials come from the j_username and j_password request
 * parameters. An unauthenticated request is sent to the login page, and a failed attempt to the
 * error page. Sessions of the server's own type get bit 1 of status set, along with the original
 * method, parameters and path. Bit 2 makes reject choose the error page. Pages are reached either
 * by redirect relative to the context path, or by forwarding through a dispatcher from the
 * application. When the page cannot be found, a filtered 404 ErrorDispatcher is used instead. As a
 * RequestDispatcher it runs the same flow and picks the error page whenever j_username is present.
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

/**
 * Authentication using the standard J2EE web application conventions.
 */
public
class FormAuthenticator
  implements HttpAuthenticator
           , javax.servlet.RequestDispatcher
{
  // The login-page to present
  protected ByteString loginPage;

  // The error-page to present on invalid login
  protected ByteString errorPage;
  
  /**
   * When true, pages are reached by HTTP redirect instead of a server-side forward.
   */
  protected boolean    redirectOnLogin;
  
  /**
   * Constructor taking the paths to the form-login and form-login-error pages
   */
  public FormAuthenticator(String loginPage, String errorPage, boolean shouldRedirect)
  {
    // Both paths are relative to the context path. Example: context /shop and login page
    // /login.jsp redirect to /shop/login.jsp.
    this.loginPage = new ByteString(loginPage);
    this.errorPage = new ByteString(errorPage);
    this.redirectOnLogin = shouldRedirect;
  }
    
  public String getAuthScheme()
  {
    return "FORM";
  }
  
  public PasswordAuthentication getAuthentication(HttpServletRequest request)
  {
    // Returns null when the request carries no j_username, meaning it is not a login attempt.
    return extractCredentials(request);
  }
  
  public void reject(HttpServletRequest request, HttpServletResponse response)
    throws IOException, ServletException
  {
    RequestDispatcher dispatcher;    
      DorbevelHttpServletRequest ereq;
    
    // For a wrapped request ereq is null, and the thread's current request and response are passed
    // to createDispatcher instead.
    ereq = (request instanceof DorbevelHttpServletRequest)
                            ? (DorbevelHttpServletRequest)request : null;
    
    response.setHeader("Cache-Control", "no-cache");
      try
      {
          // Mark request as having been consumed
          
          request.getInputStream();
      }
      catch (Throwable t) 
      { 
          // ignore errors here
      }

    // Mark the user as currently undergoing authentication
    HttpSession session = request.getSession(); 
    // Only the server's own session type is marked with the login state.
    if (session instanceof DorbevelHttpSession)
    {
      markSessionForLogin((DorbevelHttpSession)session, request);
    }
      
    // Bit 2 of status picks the page. When it is clear the login page is shown. When it is set the
    // error page is shown and the bit is cleared, so the next rejection shows the login page
    // again.
    if ((((DorbevelHttpSession)session).status & 2) == 0)
    {
      // Present the login page
      
      if (this.redirectOnLogin)
      {
        response.sendRedirect(request.getContextPath().concat(loginPage.toString()));
      }
      else
      {
        // createDispatcher returning null means the page is missing. A 404 ErrorDispatcher is then
        // used, wrapped with any filter chain for the current path.
        dispatcher = ((DorbevelHttpServletRequest)request).application.createDispatcher
          (loginPage, 
           ((ereq == null) ? DorbevelPageContext.getCurrentRequest()   : ereq),
           ((ereq == null) ? DorbevelPageContext.getThreadResponse()   : ereq.response),
           false);
        
        if (dispatcher == null)
        {
          dispatcher = FilteredDispatcher.createFilteredDispatcher
          (ereq.application, ereq, ereq.path,
           new ErrorDispatcher(HttpServletResponse.SC_NOT_FOUND, 
                               "Could not find form-login page: '" + loginPage + "'"));
        }
        
        // Add servlet request attributes
        if (ereq != null)
        {
            // The include attributes are filled from the current request for the duration of the
            // forward. In finally they are set to null rather than restored to earlier values.
            ereq.includePath        = ereq.path;
            ereq.includeApplication = ereq.application;
            ereq.includeRequestUri  = ereq.requestUri;
            ereq.includePathPrefix  = ereq.pathPrefix;
        }
        try
        {
          dispatcher.forward(request, response);
        }
        finally
        {
          // Remove servlet request attributes
          if (ereq != null)
          {
            ereq.includePath          = null;
            ereq.includeApplication   = null;
            ereq.includeRequestUri    = null;
            ereq.includePathPrefix    = null;
        }
      }
      }
    }
    else
    {
      // Present the error page
      ((DorbevelHttpSession)session).status &= ~2; 
      
      // Same two routes as the login page: redirect to the context path plus errorPage, or forward
      // with a 404 fallback naming the error page.
      if (this.redirectOnLogin)
      {
        response.sendRedirect(request.getContextPath() + this.errorPage);
      }
      else
      {        
        dispatcher = ((DorbevelHttpServletRequest)request).application.createDispatcher
          (errorPage, ereq, ereq.response, false);
        
        if (dispatcher == null)
        {
          dispatcher = FilteredDispatcher.createFilteredDispatcher
          (ereq.application, ereq, ereq.path,
           new ErrorDispatcher(HttpServletResponse.SC_NOT_FOUND, 
                               "Could not find form-login-error page: '" + errorPage + "'"));
        }
        
        // Add servlet request attributes
        if (ereq != null)
        {
            ereq.includePath        = ereq.path;
            ereq.includeApplication = ereq.application;
            ereq.includeRequestUri  = ereq.requestUri;
            ereq.includePathPrefix  = ereq.pathPrefix;
        }
        try
        {
          dispatcher.forward(request, response);
        }
        finally
        {
          // Remove servlet request attributes
          if (ereq != null)
          {
            ereq.includePath          = null;
            ereq.includeApplication   = null;
            ereq.includeRequestUri    = null;
            ereq.includePathPrefix    = null;
        }
      }
    }
  }
  }
  
  // Method that extracts FormAuthenticator credentials from a request
  
  public static PasswordAuthentication extractCredentials(HttpServletRequest request)
  {
    // Example: j_username=user1 with no j_password yields user1 with an empty char array, not a
    // null password.
    String userName = request.getParameter("j_username");
    String password = request.getParameter("j_password");
    ((DorbevelHttpServletRequest)request).dispatchFlags = 0;
    
    if (userName == null)
    {
      // Not authenticating
      return null;
    }
    
    char[] passwordChars = null;
    
    if (password != null)
    {
      passwordChars = password.toCharArray();
    }
    else
    {
      passwordChars = new char[0];
    }
    
    // A session is created only for an actual login attempt; requests without a user name return
    // above without one.
    request.getSession(true);
    return new PasswordAuthentication(userName, passwordChars);
  }
  
  // Method that marks an HttpSession as part of an authentication
  
  protected static void markSessionForLogin(DorbevelHttpSession session, HttpServletRequest request)
  {
    // Bit 1 is set without touching bit 2, so an earlier failed-attempt mark survives a new login
    // prompt.
    session.status |= 1; 
    session.loginMethod = request.getMethod();
    session.loginParameters = ((DorbevelHttpServletRequest)request).getLoginParameters();
    // The path is cloned, so later changes to the request's path do not alter the saved one.
    session.loginPath = (ByteString)((DorbevelHttpServletRequest)request).path.clone();
  }
  
  // RequestDispatcher methods
    
  public void forward(ServletRequest req, ServletResponse res) throws ServletException, IOException
  {
    HttpServletRequest request   = (HttpServletRequest) req;
    HttpServletResponse response = (HttpServletResponse) res;
    RequestDispatcher dispatcher;
    
    // Mark the user as currently undergoing authentication
    HttpSession session = request.getSession(); 
    // Marking needs both the session and the request to be the server's own types. The parameter
    // lookup runs before markSessionForLogin reads the login parameters.
    if (session instanceof DorbevelHttpSession && request instanceof DorbevelHttpServletRequest)
    {
      request.getParameter("");
      markSessionForLogin((DorbevelHttpSession)session, request);
    }

      try
      {
          // Mark request as having been consumed

          request.getInputStream();
      }
      catch (Throwable t)
      {
          // ignore errors here
      }


    
    // Here the presence of j_username alone counts as a failed attempt and selects the error page.
    // Its absence selects the login page.
    if (request.getParameter("j_username") == null)
    {   
      if (this.redirectOnLogin)
      {
        response.sendRedirect(request.getContextPath().concat(loginPage.toString()));
      }
      else
      {
        dispatcher = ((DorbevelHttpServletRequest)request).application.createDispatcher
          (loginPage, 
           ((request  instanceof DorbevelHttpServletRequest) 
            ? (DorbevelHttpServletRequest)request
            : DorbevelPageContext.getCurrentRequest()),
           ((response instanceof DorbevelHttpServletResponse)
            ? (DorbevelHttpServletResponse)response
            : DorbevelPageContext.getThreadResponse()),
           false);
        
        if (dispatcher == null)
        {
          // The fallback is filtered against the request URI, whereas reject uses the request's
          // internal path.
          dispatcher = FilteredDispatcher.createFilteredDispatcher
          (((DorbevelHttpServletRequest)request).application, 
           (DorbevelHttpServletRequest)request,
           new ByteString(request.getRequestURI()),
           new ErrorDispatcher(HttpServletResponse.SC_NOT_FOUND, 
                               "Could not find form-login page: '" + loginPage + "'"));
        }
        
        dispatcher.forward(request, response);
      }
    }
    else
    {
      if (this.redirectOnLogin)
      {
        response.sendRedirect(request.getContextPath().concat(errorPage.toString()));
      }
      else
      {
        DorbevelHttpServletRequest ereq = (request instanceof DorbevelHttpServletRequest)
          ? (DorbevelHttpServletRequest)request
          : DorbevelPageContext.getCurrentRequest();
        
        dispatcher = ereq.application.
          createDispatcher(errorPage, ereq, ereq.response, false);
        
        if (dispatcher == null)
        {
          dispatcher = FilteredDispatcher.createFilteredDispatcher
          (((DorbevelHttpServletRequest)request).application, 
           (DorbevelHttpServletRequest)request,
           new ByteString(request.getRequestURI()),
           new ErrorDispatcher(HttpServletResponse.SC_NOT_FOUND, 
                               "Could not find form-login-error page: '" + errorPage + "'"));
        }
        
        dispatcher.forward(request, response);
      }
    }
  }
  /**
   * Including runs the full forward flow, so an include also redirects or dispatches to the login
   * or error page.
   */
  public void include(ServletRequest request, ServletResponse response) throws ServletException, IOException
  { 
    this.forward(request, response);
  }
}
