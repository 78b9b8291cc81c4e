/*
 * Runnable that asks the user for a deployment name in a modal input dialog and stores the answer
 * under the key "name" in the shared properties map.
 */
package com.dorbevel;

import java.util.Map;

import javax.swing.JOptionPane;

class DeploymentNamePrompt implements Runnable {
    DeploymentNamePrompt(DeploymentDialogs owner, Map properties)
                       throws java.lang.reflect.InvocationTargetException,
                              InterruptedException {
        this.properties = properties;
        this.owner = owner;
    }

    public void run() {
        String name = JOptionPane.showInputDialog(null, "What will the name of the deployment be?", "Enter the name of the deployment", JOptionPane.QUESTION_MESSAGE);
        // Cancelling returns null and leaves any earlier name in the map.
        if (name != null)
            properties.put("name", name);
    }

    private final Map properties;

    final DeploymentDialogs owner;

}
