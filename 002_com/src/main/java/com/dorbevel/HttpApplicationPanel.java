/*
 * Builds a vertical panel (BoxLayout axis 1 is Y_AXIS) holding a heading with the application's
 * display name, fetched from the interactor and able to fail with RemoteException.
 */
package com.dorbevel;

import com.dorbevel.gui.server.http.HttpApplicationInteractor;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class HttpApplicationPanel extends JPanel
{
  public HttpApplicationPanel(HttpApplicationInteractor httpapplicationinteractor)
      throws RemoteException
  {
    setLayout(new BoxLayout(this, 1));
    add(UiUtil.createHeading(httpapplicationinteractor.getDisplayName2()));
  }
}
