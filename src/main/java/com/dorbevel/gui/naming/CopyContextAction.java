/*
 * Puts a ContextTransferable for the selected names on the system clipboard, with this action as
 * owner. For a cut, the names are unbound only when clipboard ownership is lost, once other
 * contents replace it, so the items stay in place until then.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.ContextTransferable;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CopyContextAction extends AbstractAction implements ClipboardOwner {

    private com.dorbevel.naming.ContextContainer container;

    private List names;

    private boolean cut;

    public void actionPerformed(final java.awt.event.ActionEvent e){
	java.awt.Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new ContextTransferable(container, names), this);
    }

    public void lostOwnership(final Clipboard c, final Transferable t){

	if (cut){

	    try {

		// Unbinding stops at the first failure; names before it are already removed.
		for (int i = 0; i < names.size(); i++)
		    container.unbindObject(names.get(i).toString());

		
	    }
	    catch (javax.naming.NamingException ex){
		JOptionPane.showMessageDialog(null,
					      ex.getMessage(),
					      "Error unbinding items",
					      JOptionPane.ERROR_MESSAGE);
		
	    }
	}

    }

    public CopyContextAction(final com.dorbevel.naming.ContextContainer container, final List names, final boolean cut){
	this.container = container;
	this.names = names;
	this.cut = cut;
    }

}
