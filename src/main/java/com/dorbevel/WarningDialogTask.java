/*
 * Runnable that shows the given message in a modal Swing warning dialog with no parent window.
 */
package com.dorbevel;

import javax.swing.JOptionPane;

final class WarningDialogTask implements Runnable
{
  final ApplicationDeployer owner;
  final String message;
  
  public final void run() {
    JOptionPane.showMessageDialog(null,message,"Warning",JOptionPane.WARNING_MESSAGE);
  }

  WarningDialogTask(ApplicationDeployer owner,String message) {
    this.owner=owner;
    this.message=message;
  }
}
