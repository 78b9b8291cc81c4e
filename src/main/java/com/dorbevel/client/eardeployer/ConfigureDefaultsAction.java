package com.dorbevel.client.eardeployer;

import java.awt.event.ActionEvent;
import java.rmi.RemoteException;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/**
 * Action to bring up the Dialog where the user can configure the
 * default values.
 *
 */
public class ConfigureDefaultsAction
  extends AbstractAction
{
  private EARDeployer deployer;

  /**
   * Does nothing with no selected frame. Defaults are applied only on OK, and failures while
   * building or applying are reported to the user.
   */
  public void actionPerformed (ActionEvent event)
  {
    EARDeployerDocumentFrame frame = (EARDeployerDocumentFrame)deployer.getSelectedFrame();
    if(frame==null)
      return;

    try
    {
      ConfigureDefaultsPanel panel =
        new ConfigureDefaultsPanel (frame.earPanel.earTreeNode, frame.earPanel.earTreeNode.getArchive ());

      if (JOptionPane.showConfirmDialog (frame.earPanel, panel, "Configure deployment defaults", JOptionPane.OK_CANCEL_OPTION, JOptionPane.PLAIN_MESSAGE) == JOptionPane.OK_OPTION)
      {
        panel.applyDefaults ();
        frame.earPanel.refresh ();
      }

    }
    catch (InstantiationException | RemoteException e) { JOptionPane.showMessageDialog (frame.earPanel, "Could not configure deployment defaults: " + e, "Configure deployment defaults", JOptionPane.ERROR_MESSAGE); }
  }

  public ConfigureDefaultsAction(EARDeployer deployer)
  {
    this.deployer = deployer;
  }
}
