/*
 * Tree node for one resource reference, labelled with its name, with a popup offering Remove. It
 * stores the parent passed to its constructor and overrides getParent to return that value instead
 * of the inherited link. As a property-change listener, it passes any change on to the given
 * TreeModelListener as a treeStructureChanged event and logs whatever that throws. dispose removes
 * the reference from the resources of its parent ResourceReferenceGroupNode.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.Disposable;
import com.dorbevel.ComponentUtils;
import com.dorbevel.MenuProvider;
import com.dorbevel.ResourceReferenceGroupNode;
import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.server.deployment.ResourceReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ResourceReferenceTreeNode
  extends DefaultMutableTreeNode
  implements PropertyChangeListener, MenuProvider, Disposable
{
   protected ResourceReference reference;
   private TreeModelListener modelListener;
   private TreeNode parent;
  
   /**
    * dispose relies on this override to reach the group node given at construction.
    */
   public TreeNode getParent()
   {
     return parent;
   }
 
   public String toString()
   {
      return reference.getName();
   }
  
   public ResourceReferenceTreeNode(TreeModelListener l, TreeNode parent, ResourceReference reference)
   {
      modelListener = l;
      this.reference = reference;
      this.parent = parent;
   }
  
   public ResourceReference getReference()
   {
     return reference;
   }

   public void propertyChange(PropertyChangeEvent pce)
   {
     try
     {
       // The event has a null path, and no event is sent when no listener was given.
       if (modelListener != null)
         modelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
     }
     catch(Throwable t)
     {
       // Anything the listener throws is logged here and not passed back to whoever reported the
       // property change.
       EJBMaker.logError(t);
     }
   }

  public JPopupMenu createPopupMenu(Object[] contexts)
  {
    JPopupMenu popupMenu = new JPopupMenu();

    popupMenu.add(
      ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"),
        new RemoveAction("Remove",
        this)));

    return popupMenu;
  }

  public void dispose()
  {
    // The parent given to the constructor must be a ResourceReferenceGroupNode or the cast fails.
    ResourceReferenceGroupNode rrgn = 
      (ResourceReferenceGroupNode)getParent();  

    rrgn.getResources().removeResourceReference(reference);
  }

}
