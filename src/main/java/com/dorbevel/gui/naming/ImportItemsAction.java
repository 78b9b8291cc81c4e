/*
 * Imports files and directories picked in a file chooser into the naming context held by a
 * ContextContainer. Each plain file is bound under its own name, with its bytes as the value. Each
 * directory becomes a subcontext, and its contents are copied in from a FileBlobContext built over
 * that directory. Name clashes ask the user before overwriting. An IO or naming failure shows one
 * error dialog and ends the import of the remaining items.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.ContextUtils;
import com.dorbevel.FileBlobContext;
import com.dorbevel.io.IOUtils;
import com.dorbevel.naming.ContextContainer;

import java.awt.event.ActionEvent;
import java.io.File;
import java.io.IOException;

import javax.naming.Context;
import javax.naming.NameAlreadyBoundException;
import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JFileChooser;
import javax.swing.JOptionPane;

public class ImportItemsAction extends AbstractAction {
    private ContextContainer container;

    public void actionPerformed(ActionEvent e) {
        JFileChooser fc = new JFileChooser();
        // Both kinds are allowed because directories and plain files take separate branches below.
        fc.setFileSelectionMode(JFileChooser.FILES_AND_DIRECTORIES);
        fc.setMultiSelectionEnabled(true);
        fc.setDialogTitle("Select items to import");
        // A cancelled dialog imports nothing, whatever was clicked before.
        if (fc.showOpenDialog(null) != JFileChooser.APPROVE_OPTION)
            return;
        File files[] = fc.getSelectedFiles();
        try {
            if (files != null) {
                for (int i = 0; i < files.length; i++) {
                    try {
                        if (files[i].isDirectory()) {
                            Context ctx;

                            try {
                                // When the name is already taken, the NameAlreadyBoundException
                                // catch reuses the existing binding instead of creating a new one.
                                ctx = container.getContext().createSubcontext(files[i].getName());
                            } catch (NameAlreadyBoundException nabe) {
                                try {
                                    // Answering No returns from the whole action, so items after
                                    // this one in the selection are not imported either.
                                    if (JOptionPane.showConfirmDialog(null, "The directory " + files[i].getName() + " already existed, overwrite?",
                                            "Confirm overwriting of directory",
                                            JOptionPane.YES_NO_OPTION,
                                            JOptionPane.QUESTION_MESSAGE) != 0)
                                        return; // cancel

                                    // If the existing binding is not a Context, the cast fails and
                                    // the action returns without a message, again skipping the
                                    // rest.
                                    ctx = (Context) container.lookupBinding(files[i].getName());
                                } catch (ClassCastException cce) {
                                    return;
                                }
                            }

                            ContextUtils.copyContents(new FileBlobContext(files[i], null), ctx);
                            container.clearCache();
                        } else {
                            // The whole file is read into a byte array and bound as the value; a
                            // name clash goes to the catch below, which asks before rebinding.
                            container.bindObject(files[i].getName(), IOUtils.readFileBytes(files[i]));
                        }
                    } catch (NameAlreadyBoundException nabe) {
                        // showConfirmDialog returns 0 for Yes, and only then is the file read
                        // again and rebound over the old value; No moves on to the next item.
                        if (JOptionPane.showConfirmDialog(null, "The file " + files[i].getName() + " already existed, overwrite?",
                                "Confirm overwriting of file",
                                JOptionPane.YES_NO_OPTION,
                                JOptionPane.QUESTION_MESSAGE) == 0)
                            container.rebindObject(files[i].getName(), IOUtils.readFileBytes(files[i]));
                    }
                }
            }
        } catch (IOException ioe) {
            // IOException and NamingException are caught outside the loop, so the first failure
            // ends the import, while items handled before it stay imported.
            JOptionPane.showMessageDialog(null, ioe.getMessage(),
                    "IO Error",
                    JOptionPane.ERROR_MESSAGE);
        } catch (NamingException nle) {
            JOptionPane.showMessageDialog(null, nle.getMessage(),
                    "IO Error",
                    JOptionPane.ERROR_MESSAGE);
        }
    }

    public ImportItemsAction(ContextContainer container) {
        super("Import Items");
        this.container = container;
    }
}
