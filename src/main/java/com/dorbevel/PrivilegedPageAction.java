package com.dorbevel;

import com.dorbevel.server.http.JSPPage;

import java.security.PrivilegedExceptionAction;

/**
 * A simple wrapper to wrap a page and its web app context in a privileged
 * action.
 * 
 */
public final class PrivilegedPageAction
  implements PrivilegedExceptionAction
{
  final WebAppContext request;
  final JSPPage page;

  /**
   * Any exception from the page passes out. Under AccessController.doPrivileged, checked
   * exceptions arrive wrapped in PrivilegedActionException.
   */
  public final Object run()
    throws Exception
  {
    return page.createServlet(request);
  }

  /**
   * Constructs an action to run the specified page.
   */
  public PrivilegedPageAction
    (
      JSPPage page,
      WebAppContext request
    )
  {
    this.page = page;
    this.request = request;
  }
}
