/*
 * Tree node for one HTTP site whose children are application binding nodes fetched from the site
 * interactor. All child queries go through loadChildren, which fills the list once, guarded by the
 * childrenLoaded flag. An "applicationBindings" change installs an empty list and clears the flag.
 * A "name" or "displayName" change clears the cached label. Both changes fire a structure-changed
 * event. The popup menu offers rename, remove and bind actions for the site.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.gui.server.http.BindHttpApplicationAction;
import com.dorbevel.gui.server.http.HttpApplicationInteractor;
import com.dorbevel.gui.server.http.HttpSiteInteractor;
import com.dorbevel.gui.server.http.RenameHttpSiteAction;

import java.awt.event.ActionEvent;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import javax.naming.NamingException;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class HttpSiteNode extends TreeNodeAdapter 
 implements PropertyChangeListener,
            BeanItem
{
  protected String label;
  public HttpSiteInteractor interactor;
  protected List children;
  /**
   * Set before fetching, so a failed fetch is not retried, and a partly filled list is kept until
   * an applicationBindings event resets it.
   */
  protected boolean childrenLoaded;
  public Host host;
  
  public String toString()
  {
    if (label==null)
    {
      // The deployment name is cached as the label until a name or displayName change clears it.
      label = interactor.getDeploymentName();
    }
    
    return label;
  }
  
  public JPopupMenu createPopupMenu(Object []values)
  {
    JPopupMenu result =
     new JPopupMenu(interactor.getDeploymentName());
    result.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("saveAs"),
      new RenameHttpSiteAction("Rename", interactor,
        ComponentUtils.findParentComponent(HttpSiteNode.this))));

    result.add(ComponentUtils.createMenuItem("Remove",
        AssemblerPanel.iconRenderer.getPropertyIcon("remove"),
        new javax.swing.AbstractAction("Remove")
        {
          public void actionPerformed(ActionEvent e)
          {
            JOptionPane.showMessageDialog(ComponentUtils.findParentComponent(HttpSiteNode.this),
                "This option has not been implemented yet. Waiting for J2EE-deployment API");
          }
        }));
    
    result.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("new"),
      new BindHttpApplicationAction("Bind Web-Application", interactor,
        ComponentUtils.findParentComponent(HttpSiteNode.this))));
    
    return result;
  }
  
  protected List loadChildren()
  {
    if (!childrenLoaded)
    {
      childrenLoaded=true;
      
      try
      {
        // The interactor receives an InteractionHandler for the window containing this node and
        // returns a map from binding name to HttpApplicationInteractor; each entry becomes one
        // child node.
        for (Iterator i = interactor
          .getApplications(
            new InteractionHandler(
              ComponentUtils.findParentComponent(HttpSiteNode.this)))
              .entrySet().iterator();
            i.hasNext();)
        {
          Map.Entry j = (Map.Entry) i.next();
          children.add(new HttpApplicationBindingNode(this,
            j.getKey().toString(), (HttpApplicationInteractor) j.getValue()));
        }
      }
      catch (RemoteException re)
      {
        // Communication failures also reset the node through HostTreeNode; configuration failures
        // only show a dialog.
        HostTreeNode.resetNode(HttpSiteNode.this);
        JOptionPane.showMessageDialog(null,
          re.getMessage(), "Communication Error",
          JOptionPane.ERROR_MESSAGE);
      }
      catch (InstantiationException ie)
      {
        JOptionPane.showMessageDialog(null, ie.getMessage(), "Configuration Error",
          JOptionPane.ERROR_MESSAGE);
      }
    }
    
    return children;
  }
  
  public int getChildCount()
  {
    return loadChildren().size();
  }
  
  public int getIndex(TreeNode node)
  {
    return loadChildren().indexOf(node);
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
    return Collections.enumeration(loadChildren());
  }
  
  public TreeNode getChildAt(int pIndex)
  {
    // Throws IndexOutOfBoundsException for an index outside the loaded list.
    return (TreeNode) loadChildren().get(pIndex);
  }
  
  public HttpSiteInteractor getInteractor()
  {
    return interactor;
  }
  
  protected TreeModelListener treeListener;
  
  public void propertyChange(PropertyChangeEvent pEvent)
  {
    if (pEvent.getPropertyName().equals("applicationBindings"))
    {
      // A new list is created instead of clearing the old one, so enumerations already handed out
      // keep iterating the old children.
      children = new ArrayList();
      childrenLoaded=false;
      
      if (treeListener!=null)
      {
        treeListener.treeStructureChanged(
          new TreeModelEvent(this, (TreePath) null));
      }
    }
    else
    {
      if (pEvent.getPropertyName().equals("name") ||
          pEvent.getPropertyName().equals("displayName"))
      {
        // Clearing the label makes the next toString read the deployment name again.
        label = null;

        if (treeListener!=null)
        {
          treeListener.treeStructureChanged(
            new TreeModelEvent(this, (TreePath) null));
        }
      }
    }
  }
  
  public String getNodeType()
  {
    return "httpSite";
  }
  
  private final void initChildren()
  {
    children = new ArrayList();
  }

  public HttpSiteNode(TreeModelListener pTreeListener, TreeNode pParent,
      Host pHost,
      HttpSiteInteractor pInteractor)
      throws InstantiationException, RemoteException, NamingException
  {
    super(pParent);

    initChildren();
    
    interactor = pInteractor;
    
    host = pHost;
    
    treeListener = pTreeListener;
    // Only the interactor is listened to; the host is just stored for later use.
    interactor.addChangeListener(this);
  }
}
