/*
 * Runnable that shows the stored message in a modal warning dialog; constructing it only stores
 * the message and owner, and the dialog appears when run is called.
 */
package com.dorbevel;

import javax.swing.JOptionPane;

class WarningDialogTask implements Runnable {
    WarningDialogTask(DeploymentDialogs owner, String message)
                       throws java.lang.reflect.InvocationTargetException,
                              InterruptedException {
        this.message = message;
        this.owner = owner;
    }

    public void run() {
        JOptionPane.showMessageDialog(null, message, "Warning", JOptionPane.WARNING_MESSAGE);
    }

    private final String message;

    final DeploymentDialogs owner;

}
