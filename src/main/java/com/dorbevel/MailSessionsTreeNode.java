/*
 * A tree node labelled "Mail" that lists the mail sessions held by the administrator reached
 * through an ApplicationInteractor. getChildCount or getChildAt fetches the list on first use and
 * caches it in mailSessions. A "mail-sessions" property change from the interactor, or a tick(),
 * drops the cache and announces a structure change, so the next query fetches the list again.
 * Remote failures are shown to the user and become 0 children or a null child.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.RefreshAction;
import com.dorbevel.gui.server.AddMailSessionAction;
import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.server.deployment.MailSessionInfo;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class MailSessionsTreeNode extends TreeNodeAdapter implements PropertyChangeListener, TickListener, BeanItem {
  private ApplicationInteractor interactor;
  /**
   * Cached remote list; null means it has not been fetched yet or has been invalidated.
   */
  private List mailSessions;
  private TreeModelListener treeModelListener;

  public int getChildCount() {
    try {
      // Only the first call after an invalidation goes remote; later calls reuse the cached size.
      if(mailSessions == null) mailSessions = interactor.getAdministrator().getMailSessions();
      return mailSessions.size();
    }
    catch(RemoteException e) {
      ComponentUtils.showError(e, ComponentUtils.findParentComponent(this));
    }

    return 0;
  }

  public TreeNode getParent() {
      return parentNode;
  }

  public ApplicationInteractor getInteractor() {
    return interactor;
  }

  public int getIndex(TreeNode node) {
    if(!(node instanceof MailSessionNode)) return -1;
    MailSessionInfo info = ((MailSessionNode) node).getMailSession();

    // getChildCount is called here to load the cache. If the list is empty or the fetch failed,
    // the result is -1 without touching mailSessions.
    if(getChildCount() > 0) return mailSessions.indexOf(info);

    return -1;
  }

  public boolean getAllowsChildren() {
    return true;
  }

  public boolean isLeaf() {
    return false;
  }

  public Enumeration children() {
    return null;
  }

  public TreeNode getChildAt(int index) {
    try {
      if(mailSessions == null) mailSessions = interactor.getAdministrator().getMailSessions();

      // Builds a new node each time; getIndex later finds it by its MailSessionInfo.
      return new MailSessionNode(this, (MailSessionInfo) mailSessions.get(index));
    }
    catch(RemoteException e) {
      ComponentUtils.showError(e, ComponentUtils.findParentComponent(this));
    }

    return null;
  }

  public void propertyChange(PropertyChangeEvent e) {
    if(e.getPropertyName().equals("mail-sessions")) {
      // The cache is cleared only when a listener is present; without one, the old list is kept.
      if(treeModelListener != null) {
        mailSessions = null;
        treeModelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
      }
    }
  }

  public void tick() {
    // tick requires treeModelListener to be non-null, since it calls the listener without a check.
    mailSessions = null;
    treeModelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
  }

  public JPopupMenu createPopupMenu(Object[] selectedNodes) {
    JPopupMenu popup = new JPopupMenu();

    popup.add(ComponentUtils.createMenuItem(null,
      new AddMailSessionAction("Add Mail Session", interactor)));
    popup.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("refresh"),
                                            new RefreshAction("Refresh", this)));
    return popup;
  }

  public String toString() { return "Mail"; }

  public String getNodeType() { return "mails"; }

  public MailSessionsTreeNode(TreeModelListener treeModelListener, TreeNode parentNode, ApplicationInteractor interactor) {
    super(parentNode);
    this.treeModelListener = treeModelListener;
    this.interactor = interactor;
    // Registering on the interactor is how "mail-sessions" changes reach propertyChange.
    this.interactor.addChangeListener(this);
  }
}
