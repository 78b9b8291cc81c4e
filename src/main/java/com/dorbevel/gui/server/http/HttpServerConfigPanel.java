/*
 * Configuration panel that hands the interactor's lazily built default HttpApplicationInteractor
 * to its superclass, then keeps the interactor in a protected field.
 */
package com.dorbevel.gui.server.http;

import java.rmi.RemoteException;

public class HttpServerConfigPanel extends HttpApplicationConfigPanel {
  protected HttpServerInteractor interactor;

  public HttpServerConfigPanel(HttpServerInteractor interactor) throws RemoteException, InstantiationException {
    super(interactor.getDefaultHttpApplication());
    this.interactor = interactor;
  }
}
