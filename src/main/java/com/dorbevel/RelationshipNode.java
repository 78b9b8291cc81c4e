/*
 * Tree leaf for one EJB relationship, labelled by its deployment name or description. Its popup
 * has a single Remove item that disposes the node. Disposal removes the relationship from the EJB
 * package held by the parent, which must be a RelationsNode.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.ejb.deployment.EJBRelationship;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class RelationshipNode extends LeafTreeNode
  implements MenuProvider, Disposable
{
  private EJBRelationship relationship;

  public String toString()
  {
    String s = this.relationship.getDeploymentName();

    if (s == null) s = this.relationship.getDescription();

    // The description is used only when the deployment name is null, and an empty result from
    // either one shows as "Relation".
    if ((s == null) || (s.equals(""))) {
      s = "Relation";
    }
    return s;
  }

  public EJBRelationship getRelationship()
  {
    return this.relationship;
  }

  public JPopupMenu createPopupMenu(Object[] nodes) {
    JPopupMenu m = new JPopupMenu();
    m.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"), new RemoveAction("Remove", this)));

    return m;
  }

  public void dispose() {
    TreeNode parent = getParent();

    // Without a parent there is no package to remove from, so this fails with a message instead of
    // failing later on the null parent.
    if (parent == null) {
      throw new NullPointerException("parent was null");
    }

    ((RelationsNode)getParent()).getEjbPackage().removeRelationship(this.relationship);
  }

  public RelationshipNode(TreeNode parent, EJBRelationship relationship)
  {
    super(parent);

    this.relationship = relationship;
  }
}
