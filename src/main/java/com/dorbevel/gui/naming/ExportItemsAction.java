/*
 * Copies the selected bindings from a context container to the local file system through
 * FileSystemContext. Sub-contexts are copied with ContextUtils.copyContents. Any other value is
 * written as bytes, using toString().getBytes() when it is not already a byte array.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.ContextUtils;
import com.dorbevel.FileSystemContext;
import com.dorbevel.naming.ContextContainer;

import java.io.File;
import java.util.List;

import javax.naming.Context;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ExportItemsAction extends AbstractAction {

    private ContextContainer container;

    private List names;

    public void actionPerformed(final java.awt.event.ActionEvent e){
	JFileChooser chooser = new JFileChooser();

	// Several names need a target directory, and each item lands inside it under its own name. A
	// single name may also be saved to a new file or directory name.
	if (names.size() > 1){
	    chooser.setFileSelectionMode(JFileChooser.DIRECTORIES_ONLY);
	    chooser.setDialogTitle("Select directory to export to");
	    if (chooser.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
		return;
	}
	else {
	    chooser.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
	    chooser.setDialogTitle("Select/create directory/file to export to");
	    if (chooser.showSaveDialog(null) != JFileChooser.APPROVE_OPTION)
		return;
	}

	File file = chooser.getSelectedFile();

	if (file != null){
	    try {
		if (names.size() != 1){
		    for (int i = 0; i < names.size(); i++){
			Object value = container.lookupBinding(names.get(i).toString());

			if (value instanceof Context)
			    ContextUtils.copyContents((Context)value, new FileSystemContext(file, null).createSubcontext(names.get(i).toString()));
			else {
			    if (!(value instanceof byte[]))
				value = value.toString().getBytes();

			    new FileSystemContext(file, null).rebind(names.get(i).toString(), value);
			}
		    }
		}
		else {
		    Object value = container.lookupBinding(names.get(0).toString());

		    // A single context goes into a subdirectory named after it if the chosen path exists.
		    // Otherwise the chosen path itself is created and filled.
		    if (value instanceof Context){
			if (file.exists())
			    ContextUtils.copyContents((Context)value, new FileSystemContext(file, null).createSubcontext(names.get(0).toString()));
			else {
			    file.mkdir();
			    ContextUtils.copyContents((Context)value, new FileSystemContext(file, null));
			}
		    }
		    else {
			if (!(value instanceof byte[]))
			    value = value.toString().getBytes();

			// A value goes into an existing directory under its own name. Any other path is
			// written as a file of that name in its parent, so choosing out.txt stores it as
			// out.txt.
			if (file.exists() && file.isDirectory())
			    new FileSystemContext(file, null).rebind(names.get(0).toString(), value);
			else
			    new FileSystemContext(file.getParentFile(), null).rebind(file.getName(), value);
		    }
		}
	    }
	    catch (NamingException ex){
		JOptionPane.showMessageDialog(null,
					      ex.getMessage(),
					      "IO Error",
					      JOptionPane.ERROR_MESSAGE);

	    }
	}
    }

    public ExportItemsAction(final ContextContainer container, final List names){
	super("Export Items");

	this.container = container;
	this.names = names;
    }

}
