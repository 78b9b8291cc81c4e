/*
 * Shows one caption label whose text is looked up under the key rmiserver.caption. The label is
 * passed through _lc._ci and _lc._cx before being added to a vertical layout.
 */
package com.dorbevel.gui.server.rmi;

import com.dorbevel._lc;
import com.dorbevel.gui.server.ServiceConsole;

import java.rmi.RemoteException;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;

public class RMIServerPanel extends JPanel
{
  private RMIServerInteractor interactor;

  public RMIServerPanel(RMIServerInteractor interactor) throws RemoteException
  {
    super();
    this.interactor = interactor;

    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    JLabel uri = new JLabel(ServiceConsole._ax._cy("rmiserver.caption"));
    _lc._ci(uri);
    _lc._cx(uri);
    add(uri);
  }
}
