package javax.servlet.http;

import java.io.IOException;

import javax.servlet.ServletResponseWrapper;

/**
 * Provides a convenient implementation of the HttpServletResponse interface that
 * can be subclassed by developers wishing to adapt the response from a Servlet.
 * This class implements the Wrapper or Decorator pattern. Methods default to 
 * calling through to the wrapped response object.
 * @see javax.servlet.http.HttpServletResponse
 * @see javax.servlet.ServletResponse
 */
public class HttpServletResponseWrapper extends ServletResponseWrapper
    implements HttpServletResponse
{
  /**
   * Typed reference to the wrapped response, so the HTTP methods delegate without casting; the
   * superclass holds the same object for the generic ServletResponse methods.
   */
  private HttpServletResponse __response;

  /**
    * The default behavior of this method is to return
    * containsHeader(String name) on the wrapped response object.
    */
  public boolean containsHeader(String name)
  {
    // Every method here calls the wrapped response directly, never another method of this wrapper,
    // so overriding one method in a subclass leaves the others unchanged.
    return __response.containsHeader(name);
  }

  /**
    * The default behavior of this method is to return
    * encodeRedirectURL(String url) on the wrapped response object.
   */
  public String encodeRedirectURL(String url)
  {
    return __response.encodeRedirectURL(url);
  }

  /**
    * The default behavior of this method is to return
    * encodeUrl(String url) on the wrapped response object.
   */
  public String encodeUrl(String url)
  {
    // Passes through to the wrapped encodeUrl, while encodeRedirectUrl below passes to
    // encodeRedirectURL instead.
    return __response.encodeUrl(url);
  }

  /**
    * The default behavior of this method is to call
    * setIntHeader(String name, int value) on the wrapped response object.
   */
  public void setIntHeader(String name, int value)
  {
    __response.setIntHeader(name, value);
  }

  /**
    * The default behavior of this method is to call
    * sendError(int sc, String msg) on the wrapped response object.
   */
  public void sendError(int sc, String msg) throws IOException
  {
    __response.sendError(sc, msg);
  }

  /**
    * The default behavior of this method is to call
    * sendError(int sc) on the wrapped response object.
    */
  public void sendError(int sc) throws IOException
  {
    __response.sendError(sc);
  }

  /**
    * The default behavior of this method is to call
    * sendRedirect(String location) on the wrapped response object.
    */
  public void sendRedirect(String location) throws IOException
  {
    __response.sendRedirect(location);
  }

  /**
    * The default behavior of this method is to call
    * setDateHeader(String name, long date) on the wrapped response object.
    */
  public void setDateHeader(String name, long date)
  {
    __response.setDateHeader(name, date);
  }

	/**
   * The default behavior of this method is to call
   * addCookie(Cookie cookie) on the wrapped response object. 
   */
  public void addCookie(Cookie cookie)
  {
    __response.addCookie(cookie);
  }

	/**
   * The default behavior of this method is to call
   * setStatus(int sc) on the wrapped response object.
   */
  public void setStatus(int sc)
  {
    __response.setStatus(sc);
  }

	/**
   * The default behavior of this method is to call
   * setStatus(int sc, String sm) on the wrapped response object.
   */
  public void setStatus(int sc, String sm)
  {
    __response.setStatus(sc, sm);
  }

	/**
   * The default behavior of this method is to return encodeRedirectURL(String url)
   * on the wrapped response object.
	 */
  public String encodeRedirectUrl(String url)
  {
    // Calls the wrapped encodeRedirectURL, not encodeRedirectUrl, so both names give the same
    // result from the wrapped response.
    return __response.encodeRedirectURL(url);
  }

	/**
   * The default behavior of this method is to return encodeURL(String url)
   * on the wrapped response object.
	 */
  public String encodeURL(String url)
  {
    return __response.encodeURL(url);
  }

	/**
   * The default behavior of this method is to call
	 * setHeader(String name, String value) on the wrapped response object.
	 */
  public void setHeader(String name, String value)
  {
    __response.setHeader(name, value);
  }

  /**
    * The default behavior of this method is to call
    * addHeader(String, String) on the wrapped response object.
    */
  public void addHeader(String name, String value)
  {
    __response.addHeader(name, value);
  }

  /**
    * The default behavior of this method is to call
    * addDateHeader(String, long) on the wrapped response object. 
    */
  public void addDateHeader(String name, long date)
  {
    __response.addDateHeader(name, date);
  }

  /**
    * The default behavior of this method is to call
    * addIntHeader(String, int) on the wrapped response object. 
    */
  public void addIntHeader(String name, int value)
  {
    __response.addIntHeader(name, value); 
  }

  /**
    * Constructs a response adaptor wrapping the given response.
    */
  public HttpServletResponseWrapper(HttpServletResponse response)
  {
    super(response);
    // Set right after super() so both references point to the same response; nothing else assigns
    // this field.
    this.__response = response;
  }

}
