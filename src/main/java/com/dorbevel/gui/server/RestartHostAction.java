/*
 * Asks the owner node's host to restart, passing a "Management Console" label; a connection
 * failure goes to the host's error handler.
 */
package com.dorbevel.gui.server;

import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;

final class RestartHostAction extends AbstractAction
{
  final HostTreeNode owner;

  public final void actionPerformed(ActionEvent e)
  {
    try
    {
      this.owner.host.getInteractor().restart("Management Console");
    }
    catch (RemoteException ex) {
      this.owner.host.handleError(ex, this);
    }
  }

  RestartHostAction(HostTreeNode owner, String name)
  {
    super(name);

    this.owner = owner;
  }
}
