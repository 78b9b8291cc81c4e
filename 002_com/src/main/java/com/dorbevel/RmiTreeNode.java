/*
 * Node labeled "RMI" for an RMI server, with a fixed pair of children: connections and cluster.
 * The constructor registers this node as a listener on both the server connection state and the
 * interactor, so both keep a reference to it. All of its property-change and mouse handlers are
 * empty.
 */
package com.dorbevel;

import com.dorbevel.gui.server.rmi.RMIServerInteractor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class RmiTreeNode extends TreeNodeBase implements PropertyChangeListener, MouseListener {
    public void mouseClicked(MouseEvent evt) {
    }

    public void mousePressed(MouseEvent evt) {
    }

    public String toString() {
        return "RMI";
    }

    public RmiTreeNode(TreeModelListener listener, TreeNode parent, ServerConnection rmiState,
            RMIServerInteractor interactor) {
        super(parent);
        this.listener = listener;
        this.rmiState = rmiState;
        this.interactor = interactor;

        rmiState.addListener(this);
        this.interactor.addListener(this);

        // Replaces any list the base class created before the two children are added, so the
        // children are always Connections followed by Cluster.
        children = new ArrayList();

        children.add(new ConnectionsTreeNode(this, interactor));
        children.add(new ClusterTreeNode(this, interactor));
    }

    public void mouseReleased(MouseEvent e) {
    }

    public void propertyChange(PropertyChangeEvent evt) {
    }

    public void mouseEntered(MouseEvent e) {
    }

    public void mouseExited(MouseEvent e) {
    }

    private ServerConnection      rmiState;

    private TreeModelListener     listener;

    private RMIServerInteractor   interactor;

    public RMIServerInteractor getInteractor() {
        return interactor;
    }
}
