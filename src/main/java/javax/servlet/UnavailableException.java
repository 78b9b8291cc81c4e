/*
 * Servlet exception that carries the servlet it concerns and an unavailability period in seconds.
 * Constructors that take no servlet argument fill it in through getCallerServlet from the current
 * server thread. Constructors without seconds store -1, making the exception permanent.
 */
package javax.servlet;

import com.dorbevel.server.ApplicationServerThread;
import com.dorbevel.server.http.ServletInstanceInfo;

public class UnavailableException
  extends ServletException
{

  private Servlet servlet;
  private int seconds;
  /**
   * Follows the current thread's send queue to the request's servlet info. It returns null when
   * the thread is not an ApplicationServerThread, when the info is missing, or when any step
   * throws.
   */
  private final Servlet getCallerServlet() {
    try {
      Thread thread = Thread.currentThread();
      if (!(thread instanceof ApplicationServerThread)) {
        return null;
      }
      ApplicationServerThread dorbevelThread = (ApplicationServerThread)thread;
      ServletInstanceInfo servletInstanceInfo;
      servletInstanceInfo = dorbevelThread.sendQueue.request.servletInfo;
      if (servletInstanceInfo == null) {
        return null;
      }
      return servletInstanceInfo.servlet;
    } catch (Throwable t) {
      return null;
    }
  }
  public boolean isPermanent()
  {
    boolean ret = false;
    if(seconds <= 0)
    {
        ret = true;
    }
    return ret;
  }


  public Servlet getServlet()
  {
    return servlet;
  }


  /**
   * Maps zero to -1. For example, seconds of 0 or -1 both report -1 while 30 reports 30; other
   * negatives, such as -5, are returned as is.
   */
  public int getUnavailableSeconds()
  {
      if(seconds == 0)
      {
          return -1;
      } else
      {
          return seconds;
      }
  }


  public UnavailableException(Servlet servlet, String msg)
  {
    super(msg);
    this.servlet = servlet;
    seconds = -1;
  }


  public UnavailableException(String msg)
  {
    super(msg);

    // get the caller servlet
    servlet = getCallerServlet();
    seconds = -1;
  }


  /**
   * The servlet comes from the current thread. A seconds value of zero or below makes the exception
   * permanent.
   */
  public UnavailableException(String msg, int seconds)
  {
    super(msg);

    // get the caller servlet
    servlet = getCallerServlet();
    this.seconds = seconds;
  }


  public UnavailableException(int seconds, Servlet servlet, String msg)
  {
    super(msg);
    this.servlet = servlet;
    this.seconds = seconds;
  }
}
