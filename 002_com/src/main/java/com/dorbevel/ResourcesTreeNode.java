/*
 * Fixed tree node whose label comes from the "resources" key of the server console's message
 * bundle. Its two children, data sources and mail, are built once in the constructor and receive
 * the same listener and application interactor.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.gui.server.ServiceConsole;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class ResourcesTreeNode extends TreeNodeBase {
    public String toString() {
        return ServiceConsole.messages.getString("resources");
    }

    public ResourcesTreeNode(TreeModelListener listener, TreeNode parent, ApplicationInteractor interactor) {
        super(parent);
        this.interactor = interactor;
        this.listener = listener;

        children.add(new DataSourcesTreeNode(listener, this, interactor));
        children.add(new MailTreeNode(listener, this, interactor));
    }

    private ApplicationInteractor interactor;

    private TreeModelListener     listener;

    public ApplicationInteractor getInteractor() {
        return interactor;
    }
}
