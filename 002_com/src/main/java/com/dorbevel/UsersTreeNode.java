/*
 * Leaf node labeled "Users" that holds the user interactor given at construction and returns it
 * from getInteractor.
 */
package com.dorbevel;

import com.dorbevel.gui.server.user.UserInteractor;

import javax.swing.tree.TreeNode;

public class UsersTreeNode extends LeafTreeNode {
    public String toString() {
        return "Users";
    }

    public UsersTreeNode(TreeNode parent, UserInteractor interactor) {
        super(parent);
        this.interactor = interactor;
    }

    private UserInteractor interactor;

    public UserInteractor getInteractor() {
        return interactor;
    }
}
