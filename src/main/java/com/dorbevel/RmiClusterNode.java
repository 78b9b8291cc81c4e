/*
 * Holds an RMI server interactor in a leaf tree entry; when it is selected, the view factory
 * builds a cluster panel from that interactor and the nearest host above it.
 */
package com.dorbevel;

import com.dorbevel.gui.server.rmi.RMIServerInteractor;

import javax.swing.tree.TreeNode;

/**
 * Leaf node labelled "Cluster"; its interactor feeds the cluster panel.
 */
public class RmiClusterNode extends TreeNodeAdapter {

    private RMIServerInteractor interactor;
    
    public boolean isLeaf()
    {
        return true;
    }
    
    public String toString()
    {
        return "Cluster";
    }
    
	public RMIServerInteractor getInteractor()
	{
	    return interactor;
	}
	
	public RmiClusterNode(TreeNode parent,RMIServerInteractor interactor)
	{
	    super(parent);
	    // The interactor is kept as given and returned unchanged by getInteractor.
	    this.interactor = interactor;
	}
}
