/*
 * Leaf node labeled "Connections" that allows no children and holds the RMI server interactor it
 * was built with; RmiTreeNode adds one as its first child.
 */
package com.dorbevel;

import com.dorbevel.gui.server.rmi.RMIServerInteractor;

import javax.swing.tree.TreeNode;

public class ConnectionsTreeNode extends TreeNodeAdapter {
    public String toString() {
        return "Connections";
    }

    public ConnectionsTreeNode(TreeNode parent, RMIServerInteractor interactor) {
        super(parent);
        this.interactor = interactor;
    }

    public boolean getAllowsChildren() {
        return false;
    }

    public boolean isLeaf() {
        return true;
    }

    private RMIServerInteractor interactor;

    public RMIServerInteractor getInteractor() {
        return interactor;
    }
}
