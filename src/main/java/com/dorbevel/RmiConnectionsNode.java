/*
 * Exposes an RMI server's interactor through a tree entry, which the view factory turns into a new
 * connections panel on each selection.
 */
package com.dorbevel;

import com.dorbevel.gui.server.rmi.RMIServerInteractor;

import javax.swing.tree.TreeNode;

/**
 * Leaf node that never has children; its interactor feeds the RMI connections panel.
 */
public class RmiConnectionsNode extends TreeNodeAdapter {
    private RMIServerInteractor interactor;
    
    public boolean isLeaf()
    {
        return true;
    }
    
    public RMIServerInteractor getInteractor()
    {
        return interactor;
    }
    
    /**
     * False here and true from isLeaf agree, whichever of the two a tree model consults.
     */
    public boolean getAllowsChildren()
    {
        return false;
    }
    
    public String toString()
    {
        return "Connections";
    }
    
    public RmiConnectionsNode(TreeNode parent,RMIServerInteractor interactor)
	{
	    super(parent);
	    this.interactor = interactor;
	}
}
