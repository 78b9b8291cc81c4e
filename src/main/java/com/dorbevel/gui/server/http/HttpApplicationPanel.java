/*
 * Vertical Swing panel showing only a heading with the interactor's deployment name, which is read
 * once when the panel is constructed.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.ComponentUtils;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JPanel;

public class HttpApplicationPanel
  extends JPanel
{
  private HttpApplicationInteractor interactor;

  public HttpApplicationPanel( HttpApplicationInteractor interactor )
    throws RemoteException
  {
    setLayout( new BoxLayout( this, BoxLayout.Y_AXIS ) );
    add( ComponentUtils.createHeading( interactor.getDeploymentName() ) );
  }
}
