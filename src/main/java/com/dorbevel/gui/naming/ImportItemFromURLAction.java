/*
 * Prompts for a URL in an editable combo box, reads the resource's content and binds it into the
 * container.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextContainer;

import java.io.IOException;
import java.net.URL;
import java.util.List;

import javax.swing.AbstractAction;
import javax.swing.JComboBox;
import javax.swing.JOptionPane;

public class ImportItemFromURLAction extends AbstractAction {

    private ContextContainer container;

    private List urlList;

    public void actionPerformed(final java.awt.event.ActionEvent e){
	final JComboBox combo = new JComboBox(new String[]{});

	combo.setEditable(true);

	// showOptionDialog returns 0, the value of OK_OPTION, when OK is pressed; blank input is then
	// ignored.
	if (JOptionPane.showOptionDialog(null,
					 combo,
					 "Enter URL to import",
					 JOptionPane.OK_CANCEL_OPTION,
					 JOptionPane.QUESTION_MESSAGE,
					 null,
					 null,
					 combo) == 0){
	    if ((combo.getSelectedItem() != null) && !combo.getSelectedItem().toString().equals(""))
		try {
		    String url = combo.getSelectedItem().toString();

		    if (url != null)
			container.bindObject(url.substring(url.lastIndexOf('/') + 1), IOUtils.getContent((new URL(url)).openStream()));
		}
		catch (IOException ex){
		    // A malformed URL is an IOException, so it lands in this dialog as well.
		    JOptionPane.showMessageDialog(null,
						  ex.getMessage(),
						  "IO Error",
						  JOptionPane.ERROR_MESSAGE);
		}
		catch (javax.naming.NamingException ex){
		    JOptionPane.showMessageDialog(null,
						  ex.getMessage(),
						  "IO Error",
						  JOptionPane.ERROR_MESSAGE);
		}
	}
    }

    public ImportItemFromURLAction(final ContextContainer container, final List urlList){
	super("Import Item from URL");

	this.container = container;
	this.urlList = urlList;
    }
}
