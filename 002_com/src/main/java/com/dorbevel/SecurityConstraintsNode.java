/*
 * Tree node labelled Security Constraints whose children are ConstraintNode wrappers, made on each
 * getChildAt call from the SecurityConstraint objects in the web app's getListeners list. It
 * registers as a property listener on the web app at construction. On a securityConstraints change
 * it asks the stored tree-model listener to rebuild its subtree and logs any failure.
 * ConstraintNode children reach the web app through getWebApp when they remove themselves.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddSecurityConstraintAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * A list of Constraints.
 */
public class SecurityConstraintsNode extends TreeNodeBase implements PropertyChangeListener, PopupMenuProvider {

    private TreeModelListener listener;
    private WebAppConfig2 webApp;

    public JPopupMenu createPopupMenu(Object node[]){
        JPopupMenu menu = new JPopupMenu();
        menu.add(
            UiUtil.createMenuItem(
                null,
                new AddSecurityConstraintAction(
                    "Add Security-Constraint",
                    webApp)));

        return menu;
    }

    public String toString() {
        return "Security Constraints";
    }

    public SecurityConstraintsNode(TreeModelListener listener, TreeNode parent, WebAppConfig2 webApp) {
        super(parent);
        this.listener = listener;
        this.webApp = webApp;
        this.webApp.addPropertyListener(this);
    }

    public TreeNode getChildAt(int index) {
        // Each child gets the same tree-model listener, so changes inside a constraint also reach
        // the tree.
        return new ConstraintNode(listener, this, (SecurityConstraint) webApp.getListeners().get(index));
    }

    public WebAppConfig2 getWebApp(){
        return webApp;
    }

    /**
     * Rebuilds the subtree when the security constraints of the model change.
     */
    public void propertyChange(PropertyChangeEvent e) {
        // Only this property triggers a rebuild; other web-app property changes are ignored here.
        if (!e.getPropertyName().equals("securityConstraints"))
            return;

        try {
            if (listener != null)
                listener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
        } catch (Throwable t) {
            AppFrame.logError(t);
        }
    }

    public int getChildCount() {
        return webApp.getListeners().size();
    }

}
