/*
 * A leaf tree node for one mail session, labelled by the session's location. Its popup offers a
 * remove action aimed at this node. dispose carries out the removal by asking the parent
 * MailSessionsTreeNode's interactor to remove the session by location, so the node must sit under
 * such a parent.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.deployment.MailSessionInfo;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class MailSessionNode extends LeafTreeNode implements MenuProvider, Disposable, BeanItem {
  private MailSessionInfo mailSession;

  public MailSessionInfo getMailSession() { return mailSession; }

  public String toString() { return mailSession.getLocation(); }

  public JPopupMenu createPopupMenu(Object[] selectedNodes) {
    JPopupMenu popup = new JPopupMenu();

    popup.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"),
                                            new RemoveAction("Remove", this)));
    return popup;
  }

  public void dispose() {
    // The parent is checked first, so a detached node fails with this message rather than in the
    // cast below.
    if(getParent() == null) throw new NullPointerException("parent was null");

    try {
      ((MailSessionsTreeNode) getParent()).getInteractor().removeMailSession(mailSession.getLocation());
    }
    catch(Exception e) {
      // Removal errors are shown to the user near this node and are not rethrown.
      ComponentUtils.showError(e, ComponentUtils.findParentComponent(this));
    }
  }

  public String getNodeType() { return "mail"; }

  public MailSessionNode(TreeNode parentNode, MailSessionInfo mailSession) {
    super(parentNode);
    this.mailSession = mailSession;
  }
}
