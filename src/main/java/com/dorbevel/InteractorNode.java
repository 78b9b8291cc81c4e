/*
 * Groups the server's resources under one tree node. It builds its two children in order, data
 * sources first and mail sessions second. Both share the same tree listener and interactor, so
 * their refreshes report to the same tree.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.gui.server.ServiceConsole;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

/**
 * Container for the data sources node and the mail sessions node.
 */
public class InteractorNode extends ContainerTreeNode
{
  private ApplicationInteractor interactor;
  private TreeModelListener listener;

  public String toString()
  { return ServiceConsole.strings.getString("resources");
  }

  public ApplicationInteractor getInteractor()
  { return interactor;
  }

  public InteractorNode(TreeModelListener listener, TreeNode parent, ApplicationInteractor interactor)
  { super(parent);
    this.interactor=interactor;
    this.listener=listener;
    children.add(new DataSourcesNode(listener, this, interactor));
    children.add(new MailSessionsTreeNode(listener, this, interactor));
  }
}
