/*
 * Vertical panel that shows only a localized resources heading and keeps whatever interactor
 * setInteractor hands it.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.gui.server.ServiceConsole;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

/**
 * Panel with a heading for the resources of an application.
 */
public class ApplicationResourcesPanel
  extends JPanel
{
  private ApplicationInteractor interactor;

  public ApplicationResourcesPanel()
    throws RemoteException
  {
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));

    add(UiUtil.createHeading(ServiceConsole.resources.getString("resources")));
  }

  public void setInteractor(ApplicationInteractor interactor)
    throws RemoteException
  {
    // Only stores the reference and makes no remote call, so nothing shown here can raise the
    // declared RemoteException.
    this.interactor = interactor;
  }
}
