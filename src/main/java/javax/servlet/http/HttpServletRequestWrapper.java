/*
 * Extends the generic request wrapper to HTTP. Each HTTP-specific method forwards unchanged to the
 * HttpServletRequest given at construction, while the inherited ServletRequest methods forward
 * through the parent's own reference.
 */
package javax.servlet.http;

import java.security.Principal;
import java.util.Enumeration;

import javax.servlet.ServletRequestWrapper;

public class HttpServletRequestWrapper extends ServletRequestWrapper
  implements HttpServletRequest
{

  public Cookie[] getCookies()
  {
    return __request.getCookies();
  }


  /**
   * Passes create through untouched, so what false returns when no session exists depends on the
   * wrapped request.
   */
  public HttpSession getSession(boolean create)
  {
    return __request.getSession(create);
  }


  public HttpSession getSession()
  {
    return __request.getSession();
  }


  public String getAuthType()
  {
    return __request.getAuthType();
  }


  public String getPathInfo()
  {
    return __request.getPathInfo();
  }


  public String getRemoteUser()
  {
    return __request.getRemoteUser();
  }


  public String getContextPath()
  {
    return __request.getContextPath();
  }


  public long getDateHeader(String name)
  {
    return __request.getDateHeader(name);
  }


  public String getHeader(String name)
  {
    return __request.getHeader(name);
  }


  public Enumeration getHeaderNames()
  {
    return __request.getHeaderNames();
  }


  public int getIntHeader(String name)
  {
    return __request.getIntHeader(name);
  }


  public String getMethod()
  {
    return __request.getMethod();
  }


  public String getPathTranslated()
  {
    return __request.getPathTranslated();
  }


  public String getQueryString()
  {
    return __request.getQueryString();
  }


  public String getRequestedSessionId()
  {
    return __request.getRequestedSessionId();
  }


  public String getRequestURI()
  {
    return __request.getRequestURI();
  }


  public String getServletPath()
  {
    return __request.getServletPath();
  }


  public boolean isRequestedSessionIdValid()
  {
    return __request.isRequestedSessionIdValid();
  }


  public boolean isRequestedSessionIdFromCookie()
  {
    return __request.isRequestedSessionIdFromCookie();
  }


  public boolean isRequestedSessionIdFromURL()
  {
    return __request.isRequestedSessionIdFromURL();
  }


  /**
   * This lower-case "Url" spelling delegates to isRequestedSessionIdFromURL, so both names give
   * the same answer.
   */
  public boolean isRequestedSessionIdFromUrl()
  {
    return __request.isRequestedSessionIdFromURL();
  }


  public Enumeration getHeaders(String name)
  {
    return __request.getHeaders(name);
  }


  public boolean isUserInRole(String role)
  {
    return __request.isUserInRole(role);
  }


  public Principal getUserPrincipal()
  {
    return __request.getUserPrincipal();
  }


  public StringBuffer getRequestURL()
  {
    return __request.getRequestURL();
  }


  /**
   * Stores the request typed as HttpServletRequest so that HTTP calls need no cast; the same
   * object also goes to the parent for the generic methods.
   */
  public HttpServletRequestWrapper(HttpServletRequest request)
  {
    super(request);
    __request = request;
  }


  /**
   * Private to this class and assigned only in the constructor; the parent keeps its own
   * reference, which is the one setRequest changes.
   */
  private HttpServletRequest __request;
}
