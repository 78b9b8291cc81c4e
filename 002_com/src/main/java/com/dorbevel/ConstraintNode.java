/*
 * Tree node for one security constraint, whose children are resource-collection nodes built on
 * demand from the constraint's resource-collection list. The node registers itself as a property
 * listener on the constraint at construction. When the resource collections or authorization
 * constraints change, it asks the stored tree-model listener to rebuild its subtree. Its popup
 * menu offers adding a web resource to the constraint and removing this node. Reset removes the
 * constraint from the parent's web-app configuration when the parent is a SecurityConstraintsNode.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddWebResourceAction;
import com.dorbevel.gui.RemoveAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A security constraint.
 */
public class ConstraintNode extends TreeNodeBase implements PropertyChangeListener, PopupMenuProvider, Refreshable2 {

    private TreeModelListener listener;
    private SecurityConstraint constraint;

    /**
     * Builds a new menu on each call; the node array argument is not read.
     */
    public JPopupMenu createPopupMenu(Object node[]){
        JPopupMenu menu = new JPopupMenu();

        menu.add(
            UiUtil.createMenuItem(
                null,
                new AddWebResourceAction(
                    "Add Web-Resource",
                    constraint)));

        menu.addSeparator();
        menu.add(
            UiUtil.createMenuItem(
                DetailTreePanel.iconSet.getIcon("remove"),
                new RemoveAction("Remove",this)));

        return menu;
    }

    public String toString() {
        // Falls back to a placeholder label when the description is null or empty, so the tree
        // never shows a blank entry.
        String des = constraint.getDescription2();
        if(des==null || des.equals("")) des = "<unnamed constraint>";
        return des;
    }
    
    public ConstraintNode(TreeModelListener listener, TreeNode parent, SecurityConstraint constraint) {
        super(parent);
        this.listener = listener;
        this.constraint = constraint;
        this.constraint.addPropertyListener(this);
    }

    public TreeNode getChildAt(int index) {
        // A new child node is created on each call rather than cached, so children are not the
        // same objects between calls; index must be below getChildCount.
        return new ResourceCollectionNode(listener, this, (WebResourceCollection) constraint.getResourceCollections().get(index));
    }

    /**
     * Rebuilds the subtree when the resource collections or
     * authorization constraints of the constraint change.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Other property names return at once, so unrelated edits of the constraint do not rebuild
        // the tree.
        if (!e.getPropertyName().equals("resourceCollections") && !e.getPropertyName().equals("authorizationConstraints"))
            return;

        try {
            if (listener != null)
                listener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
        } catch (Throwable t) {
            // Errors from the tree listener are logged here and do not propagate back to the code
            // that fired the property change.
            AppFrame.logError(t);
        }
    }

    public int getChildCount() {
        return constraint.getResourceCollections().size();
    }

    public SecurityConstraint getConstraint(){
        return constraint;
    }
    
    public SecurityConstraint getConstraintModel(){
        return constraint;
    }
    
    public void reset(){
        if(getParent() instanceof SecurityConstraintsNode){
            WebAppConfig2 wa = ((SecurityConstraintsNode)getParent()).getWebApp();
            // The constraint's position is found with indexOf in the web app's getListeners list
            // and removed by that index; with a parent of any other type reset does nothing.
            wa.removeSecurityConstraint( wa.getListeners().indexOf(constraint) );
        }
    }
}
