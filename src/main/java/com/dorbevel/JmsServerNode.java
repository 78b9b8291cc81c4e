/*
 * Presents a JMS server as a tree node labelled "JMS" whose children are one InteractorTreeNode
 * per queue interactor reported by the JMSServerInteractor. The queue list is fetched lazily the
 * first time getChildAt or getChildCount finds childNodes null, while children() fetches it again
 * on every call. A failed fetch shows an error dialog and leaves an empty child array, so the node
 * then reports zero children. Each child gets the same tree listener and host, with this node as
 * its parent.
 */
package com.dorbevel;

import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.gui.server.jms.JMSServerInteractor;
import com.dorbevel.gui.server.jms.QueueInteractor;

import java.awt.event.MouseEvent;
import java.awt.event.MouseListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.jms.JMSException;
import javax.swing.JOptionPane;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

/**
* Tree node for a JMS server. Its children are the server's queues,
* which are loaded on demand.
*/

public class JmsServerNode extends TreeNodeAdapter implements PropertyChangeListener, MouseListener 
{

	private     InteractorTreeNode []    childNodes;
	private		TreeNode				 parentNode;
	private		Host 					 host;
	private		TreeModelListener		 treeListener;
	private     JMSServerInteractor interactor;	

	public TreeNode getChildAt(int index) 
	{
		// The first call fetches the queues; an index at or past the array length throws
		// ArrayIndexOutOfBoundsException.
		if(childNodes == null) loadChildren();
		return childNodes[index];
	}

	protected void loadChildren() 
	{
		try {
			List queueInteractors = interactor.getQueueInteractors();
				
			// Nodes are built in a local array and stored in childNodes only once every slot is
			// filled, so readers never see a partly built array. Each list element must be a
			// QueueInteractor, or the cast throws ClassCastException, which neither catch below
			// handles.
			InteractorTreeNode[] nodes = new InteractorTreeNode[queueInteractors.size()];
			for (int i = 0; i < nodes.length; i++)
			{
				nodes[i] =
				new InteractorTreeNode(treeListener,this,host,(QueueInteractor)queueInteractors.get(i)); 
			}
			childNodes = nodes;
		}
		catch (JMSException e) 
		{
			//empty list and rollback
			HostTreeNode.resetNode(this);
			JOptionPane.showMessageDialog(null,
				e.getMessage(),
				"Connection error",
				JOptionPane.ERROR_MESSAGE);
			// An empty array rather than null keeps getChildAt and getChildCount from fetching
			// again after a failure, so getChildCount then returns 0.
			childNodes = new InteractorTreeNode[0];
		}
		catch (RemoteException e) 
		{
			//empty list and rollback
			HostTreeNode.resetNode(this);
			JOptionPane.showMessageDialog(null,
				e.getMessage(),
				"Connection error",
				JOptionPane.ERROR_MESSAGE);
			childNodes = new InteractorTreeNode[0];
		}
	}

	/**
	* Returns the number of queues
	*/
	public int getChildCount()
	{
		if(childNodes == null) loadChildren();
		return childNodes.length;
	}
	
	public int getIndex(TreeNode node)
	{
		//not implemented
		return -1;
	}

	public boolean isLeaf()
	{
		return false;
	}
	
	public boolean getAllowsChildren()
	{
		return true;
	}

	public Enumeration children()
	{
		// make sure we have all the children
		loadChildren();
		// Because loadChildren ran unconditionally just above, the enumeration reflects a fresh
		// fetch that replaced whatever childNodes held before.
		return Collections.enumeration(Arrays.asList(childNodes));
	}

	public TreeNode getParent()
	{
		return parentNode;
	}
	
	/**
	* Returns the name to be displayed
	*/
	public String toString()
	{
		return "JMS";
	}

	/**
	* MouseListener support
	*/
	public void mouseClicked(MouseEvent evt){}
	public void mousePressed(MouseEvent evt){}
	public void mouseExited(MouseEvent evt){}
	public void mouseEntered(MouseEvent evt){}
	public void mouseReleased(MouseEvent evt){}


	public void propertyChange(PropertyChangeEvent evt)
	{
	}
	
	/**
	* @return the JMS server interactor
	*/
	public JMSServerInteractor getInteractor()
	{
		return interactor;
	}

	/**
	* Creates a new Jms server node
	*/
	public JmsServerNode(	TreeModelListener listener,
							TreeNode parent,
							Host host,
							JMSServerInteractor interactor)
	{
		super(parent);
		this.parentNode      = parent;
		this.treeListener    = listener;
		this.host            = host;
		this.interactor	     = interactor;
		
		// Registration comes after every field is set, so the host and the interactor each keep a
		// reference to this fully initialised node.
		host.addChangeListener(this);
		interactor.addChangeListener(this);
	}
}
