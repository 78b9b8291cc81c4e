/*
 * Vertical Swing panel whose only content is a heading with the interactor's deployment name, read
 * once when the panel is built.
 */
package com.dorbevel.gui.server.ejb;

import com.dorbevel.ComponentUtils;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class EJBPackagePanel
  extends JPanel
{
  private EJBPackageInteractor interactor;

  public EJBPackagePanel( EJBPackageInteractor interactor )
    throws RemoteException
  {
    this.interactor = interactor;

    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
    add( ComponentUtils.createHeading( interactor.getDeploymentName() ) );
  }
}
