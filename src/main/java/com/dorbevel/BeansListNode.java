/*
 * Shows an EJB package's bean descriptors as child nodes in a Swing tree. Each child node is
 * created on demand and cached by descriptor. The number and order of children always come from
 * the package's current bean list, and the cache only supplies the node object. When getChildAt
 * creates a node, it also tries to load the bean class and marks the node modified if that fails.
 * The constructor registers this node as a change listener on the package, and any change empties
 * the cache and fires a structure-changed event.
 */
package com.dorbevel;

import com.dorbevel.client.ejbassembler.AddBeanAction;
import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.server.ejb.deployment.BeanDescriptor;
import com.dorbevel.server.ejb.deployment.EJBPackage;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Map;
import java.util.Vector;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class BeansListNode implements TreeNode, PropertyChangeListener,
                                MenuProvider,BeanItem
{
  // Instance Members ---------------------------------------------------------

  protected EJBJarNode parent;

  protected EJBPackage ejbPackage;
  
  /**
   * Maps each BeanDescriptor to the BeanNode built for it, so repeated getChildAt calls return the
   * same node object; propertyChange replaces it with an empty map.
   */
  protected Map beanNodes;
  
  protected TreeModelListener treeListener;
  
  private boolean readOnly;
  
  // Public Methods -------------------------------------------------------------
  
  public String toString()
  {
    return "Beans";
  }

  public int getChildCount()
  {
    return ejbPackage.getBeans().size();
  }

  public TreeNode getParent()
  {
    return parent;
  }

  public int getIndex(TreeNode node)
  {
    if (node instanceof BeanNode)
    {
      // The index is the descriptor's position in the package's bean list, the same list
      // getChildAt indexes, so the two stay consistent; a non-bean node gives -1.
      return ejbPackage.getBeans().indexOf(((BeanNode)node).getDescriptor());
    }
    else
    {
      return -1;
    }
  }

  public boolean getAllowsChildren()
  {
    return true;
  }

  public boolean isLeaf()
  {
    return false;
  }

  public Enumeration children()
  {
    Vector result = new Vector();
    // Goes through getChildAt, so enumerating builds and caches every missing bean node, with a
    // class-load attempt for each.
    for (int i=0; i<getChildCount(); i++) result.add(getChildAt(i));
    return result.elements();
  }

  public TreeNode getChildAt(int pIndex)
  {
    try
    {
      BeanDescriptor descriptor =
        (BeanDescriptor)ejbPackage.getBeans().get(pIndex);
        
      BeanNode candidateNode = (BeanNode)beanNodes.get(descriptor);
      
      if (candidateNode!=null)
      {
        return candidateNode;
      }
      
      BeanNode result;
      
      if (descriptor instanceof SessionBeanDescriptor)
      {
        result = new SessionBeanNode(treeListener, this, 
          (SessionBeanDescriptor)descriptor, readOnly);
      }
      else if (descriptor instanceof MessageDrivenBeanDescriptor)
      {
        result = new MessageDrivenBeanNode2(treeListener, this,
          (MessageDrivenBeanDescriptor)descriptor, readOnly);
      }
      else
      {
        result = new EntityBeanNode(treeListener, this,
          (EntityBeanDescriptor)descriptor, readOnly);
      }

      try
      {
        // The class load is only tried for nodes not already marked modified.
        if (!result.modified) descriptor.loadEjbClass(null);
      }
      catch (Throwable th)
      {
        JOptionPane.showMessageDialog(null,
          "Error finding classes for bean "+descriptor.getName() +
          " ("+(th.getMessage()==null?"no details":th.getMessage())+")",
          "Warning", JOptionPane.WARNING_MESSAGE);
        
        // The node is still cached and returned after a load failure, so the warning appears once
        // per node creation rather than on every lookup.
        result.modified = true;
      }
      
      beanNodes.put(descriptor, result);
      
      return result;
      
    }
    catch (Throwable th)
    {
      // Any failure, including an out-of-range index from the bean list, is logged and the tree
      // receives null.
      EJBMaker.logError(th);
    }
    
    return null;
  }
  
  public void propertyChange(PropertyChangeEvent pEvent)
  {
    try
    {
      // Every cached node is dropped whatever property changed, so the next getChildAt builds
      // fresh nodes and retries class loading.
      beanNodes = new HashMap();  
    
      if (treeListener!=null)
      {
        // The event carries a null path; the listener is responsible for reloading the structure
        // below this node.
        treeListener.treeStructureChanged(
          new TreeModelEvent(this, (TreePath) null));
      }
    }
    catch (Throwable th)
    {
      EJBMaker.logError(th);
    }
  }

  public EJBPackage getEjbPackage()
  {
    return ejbPackage;
  }
  
  public JPopupMenu createPopupMenu(Object []pBeans)
  {
    JPopupMenu result = new JPopupMenu();
    
    JMenuItem i=new JMenuItem("Add EJB");

    // The add action works on the package directly; the new bean appears in the tree through the
    // package change event.
    i.addActionListener(new AddBeanAction("Add EJB", ejbPackage));
    result.add(i);
    
    return result;
  }
  
  public String getNodeType()
  {
    return "beans";
  }
  
  
  
  private final void initBeanNodes()
  {
    beanNodes = new HashMap();
  }
  
  // Inititializer --------------------------------------------------------------

  public BeansListNode(TreeModelListener pTreeListener, EJBJarNode pParent,
    EJBPackage pEjbPackage,
    boolean pReadOnly)
  {
    initBeanNodes();
    
    treeListener = pTreeListener;
    parent       = pParent;
    ejbPackage   = pEjbPackage;
    readOnly     = pReadOnly;

    // Registration happens last, after all fields are set, because a change event calls
    // propertyChange, which uses treeListener.
    ejbPackage.addChangeListener(this);
  }
}
