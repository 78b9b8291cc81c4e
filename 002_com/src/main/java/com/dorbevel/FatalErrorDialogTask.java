/*
 * Runnable that shows the stored message in a modal error dialog titled "Fatal error"; the
 * constructor only stores its arguments, so nothing appears until run is called.
 */
package com.dorbevel;

import javax.swing.JOptionPane;

class FatalErrorDialogTask implements Runnable {
    FatalErrorDialogTask(DeploymentDialogs owner, String message)
                        throws java.lang.reflect.InvocationTargetException,
                               InterruptedException {
        this.message = message;
        this.owner = owner;
    }

    public void run() {
        JOptionPane.showMessageDialog(null, message, "Fatal error", JOptionPane.ERROR_MESSAGE);
    }

    private final String message;

    final DeploymentDialogs owner;

}
