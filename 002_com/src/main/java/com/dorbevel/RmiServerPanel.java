/*
 * Panel with one centered heading read from ServiceConsole resources under rmiserver.caption, in a
 * vertical box layout; the given RMI server is kept in a field.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.gui.server.rmi.RMIServerInteractor;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RmiServerPanel extends JPanel
{
  private RMIServerInteractor server;

  public RmiServerPanel(RMIServerInteractor server) throws RemoteException
  {
    this.server = server;
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    JLabel label = new JLabel(ServiceConsole.resources.getString("rmiserver.caption"));
    UiUtil.setHeadingFont(label);
    UiUtil.setCenterAligned(label);
    add(label);
  }
}
