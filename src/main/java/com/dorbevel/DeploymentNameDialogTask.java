/*
 * Runnable that asks for a deployment name in a Swing input dialog and stores it under "name" in
 * the shared properties map; cancelling the dialog leaves the map unchanged.
 */
package com.dorbevel;

import java.util.Map;

import javax.swing.JOptionPane;

final class DeploymentNameDialogTask implements Runnable
{
  final ApplicationDeployer owner;
  final Map properties;
  
  public final void run() {
    String name=JOptionPane.showInputDialog(null,"What will the name of the deployment be?","Enter the name of the deployment",JOptionPane.QUESTION_MESSAGE);
    if(name!=null) {
      properties.put("name",name);
    }
  }

  DeploymentNameDialogTask(ApplicationDeployer owner,Map properties) {
    this.owner=owner;
    this.properties=properties;
  }
}
