/*
 * Pastes the system clipboard's contents into the container's context by handing the Transferable
 * to ContextDirectoryNode.importTransferable.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.ContextDirectoryNode;
import com.dorbevel.naming.ContextContainer;

import java.awt.Toolkit;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

public class PasteToContextAction extends AbstractAction {
    private ContextContainer container;

    public void actionPerformed(ActionEvent e) {
        Transferable t = Toolkit.getDefaultToolkit().getSystemClipboard().getContents(this);

        // An empty clipboard gives null, and then nothing is imported.
        if (t == null)
            return;

        ContextDirectoryNode.importTransferable(container, t);
    }

    /**
     * No label is passed to the superclass, so this action has no name of its own.
     */
    public PasteToContextAction(ContextContainer container) {
        this.container = container;
    }
}
