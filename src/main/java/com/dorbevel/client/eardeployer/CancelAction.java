/*
 * Swing action labelled Cancel that tells the given deployer to exit.
 */
package com.dorbevel.client.eardeployer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class CancelAction
  extends AbstractAction
{
  private EARDeployer deployer;

  public void actionPerformed (ActionEvent event)
  {
    deployer.exit ();
  }

  public CancelAction(EARDeployer deployer)
  {
    super("Cancel");

    this.deployer = deployer;
  }
}
