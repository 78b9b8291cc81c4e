/*
 * Shows a remote HTTP server's servlet configuration by filling the base panel from the
 * interactor, and keeps the interactor for subclasses.
 */
package com.dorbevel;

import com.dorbevel.gui.server.http.HttpServerInteractor;

import java.rmi.RemoteException;

public class RemoteHttpServerConfig extends ServletsPanel
{
  protected HttpServerInteractor httpServerInteractor;


  public RemoteHttpServerConfig(HttpServerInteractor httpServerInteractor)
    throws RemoteException, InstantiationException
  {
    // Fetching the configuration is a remote call, so a RemoteException escapes from the
    // constructor.
    super(httpServerInteractor.getServerConfig());

    this.httpServerInteractor = httpServerInteractor;
  }
}
