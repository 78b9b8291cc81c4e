/*
 * Unbinds every name in the given list from the container, in list order, and reports a naming
 * failure in an error dialog.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.naming.ContextContainer;

import java.awt.event.ActionEvent;
import java.util.List;

import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class RemoveContextValueAction extends AbstractAction {
    protected ContextContainer container;
	protected List names;

    public void actionPerformed(ActionEvent e) {
		try {
			// The list is kept by reference and read only when the action fires, and each
			// element's toString is used as the name. The first NamingException stops the loop, so
			// later names stay bound.
			for (int i=0; i < names.size(); i++) {
        		container.unbindObject(names.get(i).toString());
			}
		} catch (NamingException nle) {
            JOptionPane.showMessageDialog(null, nle.getMessage(),
                    "Error while deleting",
                    JOptionPane.ERROR_MESSAGE, null);
		}
    }

    public RemoveContextValueAction(ContextContainer container, List names) {
        super("Delete");
        this.container = container;
		this.names = names;
    }
}
