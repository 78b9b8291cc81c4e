/*
 * Event whose source is a ServletContext; getServletContext casts the stored source back to that
 * type.
 */
package javax.servlet;

import java.util.EventObject;

public class ServletContextEvent extends EventObject
{
  public ServletContext getServletContext()
  {
    return (ServletContext) getSource();
  }


  public ServletContextEvent(ServletContext source)
  {
    super(source);
  }


}
