/*
 * Presents a connector archive's resource adapters as the children of one Swing tree node labelled
 * "Adapters". Child nodes are built lazily in getChildAt and cached per ResourceAdapter, so
 * repeated lookups return the same node object. The constructor registers the node as a change
 * listener on the archive. Any property change then discards the cache and tells the tree model
 * listener that the structure changed, so children are rebuilt from the archive's current list.
 * Its popup menu offers one action that adds a resource adapter to the same archive.
 */
package com.dorbevel;

import com.dorbevel.client.connectorassembler.AddResourceAdapterAction;
import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.server.connector.deployment.ConnectorArchive;
import com.dorbevel.server.connector.deployment.ResourceAdapter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class AdapterTreeNode implements TreeNode, PropertyChangeListener, MenuProvider
{
  protected ConnectorArchiveNode parent;
  protected ConnectorArchive archive;
  /**
   * Maps each ResourceAdapter to its ResourceAdapterNode; the whole map is replaced, not pruned,
   * when the archive changes.
   */
  protected Map nodeCache;
  protected TreeModelListener listener;

  public String toString ()
  {
    return "Adapters";
  }
  
  // TreeNode
  public int getChildCount ()
  {
    return archive.getResourceAdapters().size();
  }
  
  public TreeNode getParent ()
  {
    return parent;
  }

  public int getIndex (TreeNode node)
  {
    if (node instanceof ResourceAdapterNode)
    {
      ResourceAdapterNode rn = (ResourceAdapterNode)node;
      
      // The position comes from the archive's list, so it follows list order and is -1 once the
      // adapter is gone; any other node type also yields -1.
      return archive.getResourceAdapters().indexOf(rn.getResourceAdapter());
    }
    else
      return -1;
  }
  
  public boolean getAllowsChildren ()
  {
    return true;
  }
  
  public boolean isLeaf ()
  {
    return false;
  }
  
  public Enumeration children ()
  {
    // A fresh list is filled through getChildAt on every call, so the enumeration is a snapshot of
    // the archive's adapters at that moment.
    ArrayList nodes = new ArrayList();
    
    for (int i = 0; i < getChildCount(); i++)
      nodes.add(getChildAt(i));
    
    return Collections.enumeration(nodes);
  }
  
  public TreeNode getChildAt (int childIndex)
  {
    // An index outside the adapter list, or any other failure, is logged and yields null instead
    // of propagating.
    try
    {
      ResourceAdapter key = (ResourceAdapter)archive.getResourceAdapters().get(childIndex);
      ResourceAdapterNode node = (ResourceAdapterNode)nodeCache.get(key);
      
      if (node != null)
        return node;
      
      node = new ResourceAdapterNode(listener, this, key);
      
      nodeCache.put(key, node);
      
      return node;
    }
    catch (Throwable t)
    {
      EJBMaker.logError(t);
      return null;
    }
  }
  
  // PropertyChangeListener
  public void propertyChange (PropertyChangeEvent event)
  {
    try
    {
      // The cache is dropped before notifying, so when the tree asks for children again it gets
      // nodes built from the archive's new contents.
      nodeCache = new HashMap();
      
      if (listener != null)
        listener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
    }
    catch (Throwable t)
    {
      EJBMaker.logError(t);
    }
  }
  
  public ConnectorArchive getArchive ()
  {
    return archive;
  }
  
  // MenuProvider
  public JPopupMenu createPopupMenu (Object[] selection)
  {
    JMenuItem item;
    JPopupMenu popup = new JPopupMenu();

    popup.add(item = new JMenuItem("Add Resource Adapter"));
    item.addActionListener(new AddResourceAdapterAction("Add Resource Adapter", archive));
    
    return popup;
  }
  
  private final void init ()
  {
    nodeCache = new HashMap();
  }
  
  public AdapterTreeNode (TreeModelListener listener, ConnectorArchiveNode parent, ConnectorArchive archive)
  {
    // The cache is created first so it already exists when the node starts receiving archive
    // changes and child lookups.
    init();
    
    this.listener = listener;
    this.parent = parent;
    this.archive = archive;
    
    // From here on, archive changes reach propertyChange.
    archive.addChangeListener(this);
  }
}
