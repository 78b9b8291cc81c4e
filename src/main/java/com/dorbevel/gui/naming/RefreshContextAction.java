/*
 * Clears the container's cache each time the Refresh action fires.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.naming.ContextContainer;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class RefreshContextAction extends AbstractAction {
    protected ContextContainer container;

    public void actionPerformed(ActionEvent e) {
        container.clearCache();
    }

    public RefreshContextAction(ContextContainer container) {
        super("Refresh");
        this.container = container;

        // The check runs after the assignment but still aborts construction, so every built action
        // holds a container.
        if (container == null)
            throw new NullPointerException("container was null");
    }
}
