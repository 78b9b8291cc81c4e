package javax.servlet.http;

import java.util.Enumeration;

import javax.servlet.ServletContext;

/**
 * Provides a way to identify a user across more than one page
 * request or visit to a Web site and to store information about that 
 * user. 
 */
public interface HttpSession 
{

  /**
   * Returns the time at which this session representation
   * was created, in milliseconds since midnight, January 1, 1970 GMT. 
   */
  public long getCreationTime();

  /**
   * Returns a string containing the unique identifier assigned to 
   * this session.
   */
  public String getId();

  /**
   * Returns the last time the client sent a request associated
   * with this session, as the number of milliseconds since midnight January 1, 1970
   * GMT, and marked by the time the container recieved the request 
   */
  public long getLastAccessedTime();

  /**
   * Returns the maximum time interval, in seconds, that the servlet container
   * will keep this session open between client accesses. 
   */
  public int getMaxInactiveInterval();

  /**
   * Returns the session context of this session.
   */
  public HttpSessionContext getSessionContext();

  /**
   * Returns the object bound with the specified name in this session, 
   * null if no object is bound with such name.
   */
  public Object getValue(String name);

  /**
   * Returns an array containing the names of all the objects bound
   * to this session. 
   */
  public String[] getValueNames();


  /**
   * Invalidates this session and unbinds any objects bound to it.
   */
  public void invalidate();

   /**
    * Returns true if the client does not yet know about the session
    * or if the client chooses not to join the session.
    */
  public boolean isNew();

  /**
  * Binds the specified object into the session's application layer
  * data with the given name. 
  */ 
  public void putValue(String name, Object value);

  /** 
   *Removes the object bound with the specified name from
   * this session. 
   */
  public void removeValue(String name);

  /**
   * Specifies the time, in seconds, between client requests
   * before the servlet container will invalidate this session. 
   */
  public void setMaxInactiveInterval(int interval);

  /**
   * Returns the object bound with the specified name in this session, 
   * or null if no object is bound with such name. 
   */
  public Object getAttribute(String name);

  /**
   * Returns an Enumeration of String objects containing the names
   * of all the objects bound to this session. 
   */
  public Enumeration getAttributeNames();

  /**
   * Binds an objectto this session, using the name specified.
   */
  public void setAttribute(String name, Object value);

  /**
   * Removes theobject bound with the specified name from
   * this session. 
   */
  public void removeAttribute(String name);
  
  /**
   * Returns the servlet context this session belongs to.
   */
  public  ServletContext getServletContext();

}
