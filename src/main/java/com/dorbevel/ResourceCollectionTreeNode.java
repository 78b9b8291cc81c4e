/*
 * A leaf tree node for one ResourceCollection, labelled with the collection's getName6 value. Its
 * popup menu offers a Remove action bound to this node. dispose removes the collection from the
 * security constraint held by the parent node.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.http.deployment.ResourceCollection;
import com.dorbevel.server.http.deployment.SecurityConstraint;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class ResourceCollectionTreeNode extends LeafTreeNode
        implements MenuProvider, Disposable {


    @Override

    public String toString() {
        return collection.getName6();
    }

    public ResourceCollection getResourceCollection() {
        return collection;
    }

    @Override

    public JPopupMenu createPopupMenu(Object popupObj[]) {
        JPopupMenu popup = new JPopupMenu();
        popup.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"), new RemoveAction("Remove", this)));
        return popup;
    }

    @Override

    public void dispose() {
        // Only a SecurityConstraintNode parent is handled; under any other parent, dispose leaves
        // the collection in place.
        if (getParent() instanceof SecurityConstraintNode) {
            SecurityConstraintNode node = (SecurityConstraintNode) getParent();
            SecurityConstraint secConstraint = node.getSecurityConstraint();
            // Removal is by index; indexOf compares with equals, so the first equal collection is
            // removed, and a collection not in the list is passed as index -1.
            secConstraint.removeResourceCollection(secConstraint.getResourceCollections().indexOf(collection));
        }
    }

    public ResourceCollectionTreeNode(TreeModelListener treemodellistener, TreeNode treenode, ResourceCollection resourcecollection) {
        super(treenode);
        listener = treemodellistener;
        collection = resourcecollection;
    }

    private ResourceCollection collection;
    private TreeModelListener listener;
}
