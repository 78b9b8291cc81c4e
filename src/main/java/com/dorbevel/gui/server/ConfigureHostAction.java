/*
 * Opens a separate properties window for the host of a tree node, holding a server configuration
 * panel backed by the host's interactor. Connection errors go to the host's error handler; any
 * other failure is printed and shown in an "Error connecting" dialog.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ComponentUtils;

import java.awt.Toolkit;
import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.JFrame;
import javax.swing.JOptionPane;

final class ConfigureHostAction extends AbstractAction
{
  final HostTreeNode owner;

  public final void actionPerformed(ActionEvent e)
  {
    try
    {
      JFrame frame = new JFrame(this.owner.host.getUrl() + " properties");
      // getInteractor may open the connection here, so a RemoteException can arise before any
      // window is shown.
      frame.setContentPane(new ApplicationServerConfigPanel(frame, this.owner.host.getInteractor()));

      frame.setIconImage(Toolkit.getDefaultToolkit().getImage(getClass().getClassLoader().getResource("icons/webservice.gif")));

      frame.setSize(500, 400);
      ComponentUtils.centerOnScreen(frame);
      frame.show();
    }
    catch (RemoteException ex) {
      // The action passes itself, which is not a tree node, so the handler only shows its dialog
      // and resets no node.
      this.owner.host.handleError(ex, this);
    }
    catch (Throwable t) {
      t.printStackTrace(System.out);
      JOptionPane.showMessageDialog(null, t.getMessage(), "Error connecting", JOptionPane.ERROR_MESSAGE);
    }
  }

  ConfigureHostAction(HostTreeNode owner, String name)
  {
    super(name);

    this.owner = owner;
  }
}
