package com.dorbevel;

import com.dorbevel.naming.ContextContainer;

import java.awt.datatransfer.Clipboard;
import java.awt.datatransfer.ClipboardOwner;
import java.awt.datatransfer.Transferable;
import java.awt.event.ActionEvent;
import java.util.List;

import javax.naming.NamingException;
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;

/***
 * Clipboard owner that unbinds the supplied <tt>names</tt> from the
 * container when the clipboard ownership is lost, if enabled.
 */
public class UnbindOnLostOwnershipAction extends AbstractAction
  implements ClipboardOwner {
  private ContextContainer container;
  private List names;
  private boolean removeOnLost;
  
  /**
   * Unbinds all names from the container if <tt>removeOnLost</tt> is set.
   */
  public void lostOwnership(Clipboard clipboard, Transferable content) {
    // The first failure stops the loop, so the remaining names stay bound. The error is shown in a
    // dialog rather than thrown.
    if (removeOnLost) {
      try {
        for(int i = 0; i < names.size(); i++) {
          container.removeBinding(names.get(i).toString()); 
        }
      } catch (NamingException e) {
        JOptionPane.showMessageDialog(null, e.getMessage(), "Error unbinding items", JOptionPane.ERROR_MESSAGE);
      }
    }
  }
  
  public void actionPerformed(ActionEvent e) {
    // The action itself does nothing; it serves as clipboard owner
  }
  
  /**
   * The list is kept by reference, so later changes to it affect which names get unbound.
   */
  public UnbindOnLostOwnershipAction(ContextContainer container, List names, boolean removeOnLost)
  {
    this.container   = container;
    this.names       = names;
    this.removeOnLost = removeOnLost;
  }
}
