/*
 * Prompts for a new name and renames the container binding fixed at construction, showing any
 * naming failure in a dialog.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.naming.ContextContainer;

import java.awt.event.ActionEvent;

import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class RenameContextValueAction extends AbstractAction {
    protected ContextContainer container;
	protected String name;

    public void actionPerformed(ActionEvent e) {
        String newName = JOptionPane.showInputDialog("Please input new name for " + name);

		try {
			// showInputDialog returns null on cancel, which skips the rename; an empty answer is
			// not null, so it is still passed to renameBinding.
			if (newName != null)
				container.renameBinding(name, newName);
		} catch (NamingException nle) {
            JOptionPane.showMessageDialog(null, nle.getMessage(),
                    "Error while deleting",
                    JOptionPane.ERROR_MESSAGE, null);
		}
    }

    public RenameContextValueAction(ContextContainer container, String name) {
        super("Rename");
        this.container = container;
		this.name = name;
    }
}
