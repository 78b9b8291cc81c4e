/*
 * Wraps a bean administrator as a Swing tree node that is labelled with the administrator's
 * location and typed "bean". If a remote call fails while building the label, the failure goes to
 * HostTreeNode and a fixed placeholder is shown instead.
 */
package com.dorbevel;

import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.server.ejb.administration.BeanAdministrator;

import java.rmi.RemoteException;

import javax.swing.tree.TreeNode;

public class BeanTreeNode extends TreeNodeAdapter implements Typed {
    private BeanAdministrator administration;

    public String toString() {
        try {
            return administration.getLocation();
        } catch (RemoteException re) {
            // Reporting the failure and returning text lets the tree keep rendering instead of
            // throwing out of toString.
            HostTreeNode.handleRemoteException(this);

            return "<unknown bean>";
        }
    }

    public BeanTreeNode(TreeNode parent, BeanAdministrator administrator) {
        super(parent);

        this.administration = administrator;
    }

    public BeanAdministrator getAdministrator() {
        return administration;
    }

    public String getType() {
        return "bean";
    }
}
