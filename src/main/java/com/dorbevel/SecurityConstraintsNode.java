/*
 * Tree node that groups a web application's security constraints. Its child count and its children
 * both come from the descriptor list returned by getMimeMappings, each element wrapped in a new
 * SecurityConstraintNode, so index i maps to the i-th entry. It listens to the descriptor and,
 * when securityConstraints changes, tells the tree model listener to refresh the structure below
 * it. Its popup offers adding a constraint.
 */
package com.dorbevel;

import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.client.webappassembler.AddSecurityConstraintAction;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.SecurityConstraint;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SecurityConstraintsNode extends ContainerTreeNode
  implements PropertyChangeListener, MenuProvider
{
  private TreeModelListener listener;
  private HttpApplicationDescriptor descriptor;

  public int getChildCount()
  {
    return descriptor.getMimeMappings().size();
  }

  public TreeNode getChildAt(int i)
  {
    // Each element is cast to SecurityConstraint, so the list must hold only constraints.
    return new SecurityConstraintNode(listener, this, (SecurityConstraint)descriptor.getMimeMappings().get(i));
  }

  public String toString()
  {
    return "Security Constraints";
  }

  public HttpApplicationDescriptor getDescriptor()
  {
    return descriptor;
  }

  public void propertyChange(PropertyChangeEvent event) {
    if (!event.getPropertyName().equals("securityConstraints")) {
      return;
    }
    try
    {
      // A failure in the listener is logged and swallowed, so the descriptor's change notification
      // still completes.
      if (this.listener != null) this.listener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null)); 
    }
    catch (Throwable ex) {
      EJBMaker.logError(ex);
    }
  }

  public SecurityConstraintsNode(TreeModelListener listener, TreeNode parent, HttpApplicationDescriptor descriptor)
  {
    super(parent);

    this.listener = listener;
    this.descriptor = descriptor;
    this.descriptor.addChangeListener(this);
  }

  public JPopupMenu createPopupMenu(Object[] nodes) {
    JPopupMenu m = new JPopupMenu();
    // The add action is given the descriptor directly, so a new constraint reaches this node
    // through the securityConstraints change event.
    m.add(ComponentUtils.createMenuItem(null, new AddSecurityConstraintAction("Add Security-Constraint", this.descriptor)));

    return m;
  }
}
