/*
 * Leaf tree node for one ResourceAdapterConfig, labelled with the adapter's name. Its popup menu
 * offers a Remove action on this node. reset removes the adapter by name from the parent's
 * adapters, so the parent must be an AdapterTreeNode.
 */
package com.dorbevel;

import com.dorbevel.gui.RemoveAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class ResourceAdapterNode extends TreeNodeBase implements PropertyChangeListener, PopupMenuProvider, Refreshable2
{
  protected TreeModelListener treeListener;

  private ResourceAdapterConfig resourceAdapter;
  
  public JPopupMenu createPopupMenu (Object[] selection)
  {
    JPopupMenu result = new JPopupMenu ("Resource Adapter");

    result.add (new RemoveAction ("Remove", this));

    return result;
  }
  public String toString ()
  {
    return resourceAdapter.getName ();
  }
  
  public ResourceAdapterNode (TreeModelListener listener, TreeNode parent, ResourceAdapterConfig config)
  {
    super (parent);
    
    this.treeListener = listener;

    resourceAdapter = config;

    config.addPropertyListener (this);
  }

  public ResourceAdapterConfig getResourceAdapter ()
  {
    return this.resourceAdapter;
  }
  
  public void propertyChange (PropertyChangeEvent e)
  {
  }
  
  public boolean getAllowsChildren ()
  {
    return false;
  }
  
  public boolean isLeaf ()
  {
    return true;
  }

  public void reset ()
  {
    ((AdapterTreeNode)getParent ()).getAdapters ().removeResourceAdapter (resourceAdapter.getName ());
  }

}
