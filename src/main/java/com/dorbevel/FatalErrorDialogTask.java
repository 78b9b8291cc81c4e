/*
 * Runnable that shows the given message in a modal Swing error dialog titled "Fatal error", with
 * no parent window.
 */
package com.dorbevel;

import javax.swing.JOptionPane;

final class FatalErrorDialogTask implements Runnable
{
  final ApplicationDeployer owner;
  final String message;
  
  public final void run() {
    JOptionPane.showMessageDialog(null,message,"Fatal error",JOptionPane.ERROR_MESSAGE);
  }

  FatalErrorDialogTask(ApplicationDeployer owner,String message) {
    this.owner=owner;
    this.message=message;
  }
}
