/*
 * Starts an application deployer on a new thread for the owner node's host, so the event thread is
 * not held; the deployer gets the assembler of the frame holding the node, or null when there is
 * none. Connection errors go to the host's error handler.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ApplicationDeployer;
import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.client.assembler.AssemblerDocumentFrame;

import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;

final class InstallApplicationAction extends AbstractAction
{
  final HostTreeNode owner;

  public final void actionPerformed(ActionEvent e)
  {
    try
    {
      AssemblerDocumentFrame adf = Assembler.getFrameOfNode(this.owner);

      new Thread(new ApplicationDeployer(this.owner.host.getInteractor(), null, null, true, adf == null ? null : adf.getAssembler())).start();
    }
    catch (RemoteException ex)
    {
      this.owner.host.handleError(ex, this);
    }
  }

  InstallApplicationAction(HostTreeNode owner, String name)
  {
    super(name);

    this.owner = owner;
  }
}
