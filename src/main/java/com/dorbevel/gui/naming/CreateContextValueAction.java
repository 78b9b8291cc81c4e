/*
 * Asks for a name and creates something in the container under it: a child context, or an item
 * bound to an empty byte array, depending on the directory flag given at construction.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.naming.ContextContainer;

import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CreateContextValueAction extends AbstractAction {

    private ContextContainer container;

    private boolean directory;

    public void actionPerformed(final java.awt.event.ActionEvent e){
	try {
	    String value = JOptionPane.showInputDialog(null,
						       "Enter name",
						       "Enter name",
						       JOptionPane.QUESTION_MESSAGE);

	    // Cancel returns null and creates nothing; an empty name is still passed on to the
	    // container.
	    if (value == null)
		return;

	    if (directory)
		container.createChildContext(value);
	    else
		container.bindObject(value, new byte[0]);
	  
	}
	catch (javax.naming.NamingException ex){
	    JOptionPane.showMessageDialog(null,
					  ex.getMessage(),
					  "Error while deleting",
					  JOptionPane.ERROR_MESSAGE,
					  null);
	}
    }

    public CreateContextValueAction(final ContextContainer container, final boolean directory){
	this.container = container;
	this.directory = directory;
    }

}
