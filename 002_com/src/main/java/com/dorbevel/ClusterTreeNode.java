/*
 * Leaf node labeled "Cluster" that holds the RMI server interactor given at construction and
 * returns it from getInteractor; RmiTreeNode adds one as its second child.
 */
package com.dorbevel;

import com.dorbevel.gui.server.rmi.RMIServerInteractor;

import javax.swing.tree.TreeNode;

public class ClusterTreeNode extends TreeNodeAdapter {
    public String toString() {
        return "Cluster";
    }

    public ClusterTreeNode(TreeNode parent, RMIServerInteractor interactor) {
        super(parent);
        this.interactor = interactor;
    }

    public boolean isLeaf() {
        return true;
    }

    private RMIServerInteractor interactor;

    public RMIServerInteractor getInteractor() {
        return interactor;
    }
}
