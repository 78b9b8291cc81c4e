/*
 * Puts the selected names of a container on the system clipboard and registers itself as the
 * clipboard owner. For a cut, removal happens only in lostOwnership, once something else replaces
 * the clipboard contents. A cut that is never followed by another clipboard change therefore
 * leaves the entries in place.
 */
package com.dorbevel.gui.naming;

import com.dorbevel._nz;
import com.dorbevel.naming.ContextContainer;

import java.awt.Toolkit;
import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

public class CopyContextAction extends AbstractAction implements ClipboardOwner
{
  private ContextContainer container;
  private List names;
  private boolean cut;

  public CopyContextAction(ContextContainer container, List names, boolean cut)
  {
    this.container = container;
    this.names = names;
    this.cut = cut;
  }

  public void actionPerformed(ActionEvent event)
  {
    Toolkit.getDefaultToolkit().getSystemClipboard().setContents(new _nz(container, names), this);
  }

  public void lostOwnership(Clipboard clip, Transferable contents)
  {
    if (cut)
    {
      // Names go to container._dz in list order. The first NamingException ends the loop and shows
      // its message, leaving earlier names processed and later ones untouched.
      try
      {
        for (int i=0;i<names.size();i++)
          container._dz(names.get(i).toString());
      }
      catch (NamingException e)
      {
        JOptionPane.showMessageDialog(null, e.getMessage(), "Error unbinding items", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
}
