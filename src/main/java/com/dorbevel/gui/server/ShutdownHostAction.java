/*
 * Asks the owner node's host to shut down, passing a "Management Console" label and a false flag;
 * a connection failure goes to the host's error handler.
 */
package com.dorbevel.gui.server;

import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;

final class ShutdownHostAction extends AbstractAction
{
  final HostTreeNode owner;

  public final void actionPerformed(ActionEvent e)
  {
    try
    {
      this.owner.host.getInteractor().shutdown("Management Console", false);
    }
    catch (RemoteException ex) {
      this.owner.host.handleError(ex, this);
    }
  }

  ShutdownHostAction(HostTreeNode owner, String name)
  {
    super(name);

    this.owner = owner;
  }
}
