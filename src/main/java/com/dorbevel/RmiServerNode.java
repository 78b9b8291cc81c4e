/*
 * Represents an RMI server as a tree node labelled "RMI" with two children, a connections node and
 * then a cluster node. Both are built once in the constructor and receive this node and the same
 * RMIServerInteractor. The node registers itself as a change listener on its host and its
 * interactor.
 */
package com.dorbevel;

import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.server.rmi.RMIServerInteractor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;

import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class RmiServerNode extends ContainerTreeNode implements PropertyChangeListener, MouseListener {
    private Host host;
    private TreeModelListener treeListener;
    private RMIServerInteractor interactor;
    
    public String toString()
    {
        return "RMI";
    }
    
    public void mouseClicked(MouseEvent evt)
    {
    }
    
    public void mousePressed(MouseEvent evt)
    {
    }
    
    public void mouseExited(MouseEvent evt)
    {
    }
    
    public void mouseEntered(MouseEvent evt)
    {
    }
    
    public void mouseReleased(MouseEvent evt)
    {
    }
    
    public void propertyChange(PropertyChangeEvent evt)
	{
	}
	
	public RMIServerInteractor getInteractor()
	{
		return interactor;
	}
	
	public RmiServerNode(TreeModelListener listener,TreeNode parent,Host host,RMIServerInteractor interactor) {
	    super(parent);
        this.treeListener = listener;
        this.host = host;
        this.interactor = interactor;
        host.addChangeListener(this);
        interactor.addChangeListener(this);
        // children is inherited from ContainerTreeNode and filled here once; index 0 holds the
        // connections node and index 1 the cluster node.
        children = new ArrayList();
        children.add(new RmiConnectionsNode(this,interactor));
        children.add(new RmiClusterNode(this,interactor));
	}
}
