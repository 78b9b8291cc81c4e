/*
 * Runnable that asks the VirtualHost to select the app at the stored path; an
 * InstantiationException is written through the WebAppContext's log, while other exceptions
 * propagate out of run.
 */
package com.dorbevel;

import com.dorbevel.util.ByteString;

public class WebAppRestarter implements Runnable
{
  private WebAppContext logger;
  private VirtualHost webApp;
  private ByteString path;

  public WebAppRestarter(WebAppContext logger, VirtualHost webApp, ByteString path)
  {
    this.logger = logger;
    this.webApp=webApp;
    this.path=path;
  }

  public void run()
  {
    try
    {
      webApp.selectApp(path);
    }
    catch (InstantiationException e)
    {
      logger.log("Error restarting web-app for site "+webApp+" path "+path+": "+e.getMessage());
    }
  }
}
