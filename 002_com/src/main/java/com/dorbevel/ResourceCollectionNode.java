/*
 * Leaf tree node for one web resource collection, labelled with the collection's name. Its popup
 * menu offers a Remove action bound to this node, and reset removes the collection from the parent
 * constraint.
 */
package com.dorbevel;

import com.dorbevel.gui.RemoveAction;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

/**
 * A resource collection.
 */
public class ResourceCollectionNode extends LeafTreeNode implements PopupMenuProvider, Refreshable2 {

    private WebResourceCollection wrc;
    private TreeModelListener listener;

    public JPopupMenu createPopupMenu(Object node[]){
        JPopupMenu menu = new JPopupMenu();
        menu.add(
            UiUtil.createMenuItem(
                DetailTreePanel.iconSet.getIcon("remove"),
                new RemoveAction("Remove",this)));

        return menu;
    }
    
    public WebResourceCollection getCollection(){
        return wrc;
    }

    public String toString() {
        return wrc.getName();
    }
    
    public ResourceCollectionNode(TreeModelListener listener, TreeNode parent, WebResourceCollection wrc) {
        super(parent);
        this.listener = listener;
        this.wrc = wrc;
    }

    public void reset(){
        // Under a ConstraintNode parent the collection is removed by its indexOf position in the
        // constraint's list; with any other parent reset does nothing.
        if(getParent() instanceof ConstraintNode){
            SecurityConstraint sc = ((ConstraintNode)getParent()).getConstraintModel();
            sc.removeResourceCollection( sc.getResourceCollections().indexOf(wrc) );
        }
    }
}
