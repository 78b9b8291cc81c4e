/*
 * Tree node for one security constraint of a web application, with a child node for each of its
 * resource collections. It listens to the constraint and, when the resource collections or
 * authorization constraints change, tells the tree model listener that the structure below it
 * changed. Its popup offers adding a web resource and removing the constraint, and removal goes
 * through the parent SecurityConstraintsNode's descriptor.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.client.webappassembler.AddWebResourceAction;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.server.http.deployment.ResourceCollection;
import com.dorbevel.server.http.deployment.SecurityConstraint;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class SecurityConstraintNode extends ContainerTreeNode
  implements PropertyChangeListener, MenuProvider, Disposable
{
  private TreeModelListener listener;
  private SecurityConstraint constraint;

  public int getChildCount()
  {
    return constraint.getResourceCollections().size();
  }

  public TreeNode getChildAt(int i)
  {
    // A new child node is made on each call rather than cached, so child identity is not stable
    // across calls.
    return new ResourceCollectionTreeNode(listener, this, (ResourceCollection)constraint.getResourceCollections().get(i));
  }

  public SecurityConstraint getConstraint()
  {
    return constraint;
  }

  public String toString() {
    String description = constraint.getUserdataConstraintDescription();

    // The label is the user-data constraint description, with a placeholder when that is null or
    // empty.
    if ((description == null) || (description.equals(""))) {
      return "<unnamed constraint>";
    }
    return description;
  }

  public void propertyChange(PropertyChangeEvent event)
  {
    // Changes to other properties leave the children unchanged, so no refresh is sent.
    if ((!event.getPropertyName().equals("resourceCollections")) && (!event.getPropertyName().equals("authorizationConstraints")))
    {
      return;
    }try
    {
      // Errors from the listener are logged rather than thrown, so a failing tree refresh does not
      // break the property change in progress.
      if (listener != null) listener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null)); 
    }
    catch (Throwable ex) {
      EJBMaker.logError(ex);
    }
  }

  public SecurityConstraintNode(TreeModelListener listener, TreeNode parent, SecurityConstraint constraint)
  {
    super(parent);

    this.listener = listener;
    this.constraint = constraint;
    // Because registration happens in the constructor, every instance listens to the constraint,
    // including each one built by the parent's getChildAt.
    this.constraint.addChangeListener(this);
  }

  public JPopupMenu createPopupMenu(Object[] nodes) {
    JPopupMenu m = new JPopupMenu();
    // The add action works on the constraint itself, not on this node.
    m.add(ComponentUtils.createMenuItem(null, new AddWebResourceAction("Add Web-Resource", this.constraint)));
    m.addSeparator();
    m.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"), new RemoveAction("Remove", this)));

    return m;
  }

  public void dispose() {
    // Removal happens only when the parent is the constraints list node; otherwise dispose does
    // nothing.
    if ((getParent() instanceof SecurityConstraintsNode)) {
      HttpApplicationDescriptor appDesc = ((SecurityConstraintsNode)getParent()).getDescriptor();

      // The index is looked up in the same descriptor list that the parent uses for its children,
      // then passed to removeSecurityConstraint.
      appDesc.removeSecurityConstraint(appDesc.getMimeMappings().indexOf(this.constraint));
    }
  }

  public SecurityConstraint getSecurityConstraint()
  {
    return this.constraint;
  }
}
