/*
 * Tree node for one HTTP site whose children are nodes for the site's application bindings, with a
 * popup menu to rename, remove or bind applications. Children are fetched lazily on first access
 * and kept until the site reports an applicationBindings change. That change resets the list and
 * signals a structure change to the tree listener. The display name is cached the same way and
 * dropped on name or displayName changes. Removing the site deletes it remotely, detaches the node
 * from its parent connection and posts the tree update on the Swing event thread.
 */
package com.dorbevel;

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
import javax.swing.AbstractAction;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class HttpSiteNode extends TreeNodeAdapter
  implements PropertyChangeListener, Typed
{
  /**
   * Site name cache; null means it is read from the site again.
   */
  protected String cachedName;
  public HttpSiteInteractor site;
  protected List applicationNodes = new ArrayList();
  /**
   * True once loadChildren has tried to fetch, even if the fetch failed.
   */
  protected boolean childrenLoaded;
  public ServerConnection parentNode2;
  protected TreeModelListener treeListener;

  public JPopupMenu createPopupMenu(Object[] context)
  {
    JPopupMenu ctx = new JPopupMenu(site.getName());
    ctx.add(UiUtil.createMenuItem(DetailTreePanel.iconSet.getIcon("saveAs"),
                                  new RenameHttpSiteAction("Rename", site,
      UiUtil.findOwnerComponent(this))));
    ctx.add(UiUtil.createMenuItem("Remove", DetailTreePanel.iconSet.getIcon("remove"),
                                  new AbstractAction("Remove")
    {
      public void actionPerformed(ActionEvent e)
      {
        try
        {
          // Deletion comes first; if it throws, the node stays in the tree and an error dialog is
          // shown, and a RemoteException also marks the node unavailable.
          site.delete();
          // remove this node from the parent
          parentNode2.removeHttpSite(HttpSiteNode.this);

          // generate the structure-changed event
          SwingUtilities.invokeLater(new Runnable()
          {
            public void run()
            {
              treeListener.treeStructureChanged(new TreeModelEvent(parentNode2, (TreePath)null));
            }
          });
        }
        catch (NamingException ex)
        {
          JOptionPane.showMessageDialog(null, ex.getMessage(), "Unable to remove-site",
                                        JOptionPane.ERROR_MESSAGE);
        }
        catch (RemoteException ex)
        {
          HostTreeNode.markUnavailable(HttpSiteNode.this);
          JOptionPane.showMessageDialog(null, ex.getMessage(), "Unable to remove-site",
                                        JOptionPane.ERROR_MESSAGE);
        }
      }
    }));
    ctx.add(UiUtil.createMenuItem(DetailTreePanel.iconSet.getIcon("new"),
            new BindHttpApplicationAction("Bind Web-Application", site,
      UiUtil.findOwnerComponent(this))));
    return ctx;
  }

  public String toString()
  {
    if (cachedName == null)
      cachedName = site.getName();
    return cachedName;
  }

  public HttpSiteNode(TreeModelListener l, TreeNode parent,
                      ServerConnection parentNode2,
                      HttpSiteInteractor site) throws InstantiationException,
      RemoteException, NamingException
  {
    super(parent);
    this.site = site;
    this.parentNode2 = parentNode2;
    this.treeListener = l;
    // Registers for property changes so that renames and binding changes reach propertyChange.
    site.addPropertyListener(this);
  }

  public TreeNode getChildAt(int childIndex)
  {
    // Indexes the lazily loaded list; an index outside it throws IndexOutOfBoundsException.
    return (TreeNode)loadChildren().get(childIndex);
  }

  public void propertyChange(PropertyChangeEvent evt)
  {
    if (evt.getPropertyName().equals("applicationBindings"))
    {
      // application was added or removed

      applicationNodes = new ArrayList();
      childrenLoaded = false;

      // With a null listener the tree is not told of the change.
      if (treeListener != null)
        treeListener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
    }
    else
    if (evt.getPropertyName().equals("name") || evt.getPropertyName().equals("displayName"))
    {
      // rename
      cachedName = null;
      if (treeListener != null)
        treeListener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
    }
  }

  /**
   * Builds one HttpApplicationBindingNode per binding entry, named by the string form of its key.
   * On failure a dialog is shown, and any nodes added before the error are kept.
   */
  protected List loadChildren()
  {
    if (!childrenLoaded)
    {
      // Set before fetching, so a failed fetch is not retried on every tree call; the list stays
      // as it is until the next applicationBindings change.
      childrenLoaded = true;
      try
      {
        Map appMap = site.getApplicationBindings(new DialogErrorHandler(UiUtil.findOwnerComponent(
                                                          this)));
        Iterator i = appMap.entrySet().iterator();
        while (i.hasNext())
        {
          Map.Entry entry = (Map.Entry)i.next();
          HttpApplicationBindingNode applicationNode
            = new HttpApplicationBindingNode(this,
                                             entry.getKey().toString(),
                                             (HttpApplicationInteractor)entry.getValue());
          applicationNodes.add(applicationNode);
        }
      }
      catch (RemoteException ex)
      {
        HostTreeNode.markUnavailable(this);
        JOptionPane.showMessageDialog(null, ex.getMessage(),
                                      "Communication Error",
                                      JOptionPane.
                                      ERROR_MESSAGE);

      }
      catch (InstantiationException ex)
      {
        JOptionPane.showMessageDialog(null, ex.getMessage(),
                                      "Configuration Error",
                                      JOptionPane.
                                      ERROR_MESSAGE);
      }
    }
    return applicationNodes;
  }

  public int getChildCount()
  {
    return loadChildren().size();
  }

  public boolean getAllowsChildren()
  {
    return true;
  }

  public Enumeration children()
  {
    return Collections.enumeration(loadChildren());
  }

  public int getIndex(TreeNode node)
  {
    return loadChildren().indexOf(node);
  }

  public boolean isLeaf()
  {
    // Always false, so the node shows as expandable before its children load, even when there are
    // none.
    return false;
  }

  public String getType()
  {
    return "httpSite";
  }

  public HttpSiteInteractor getSite()
  {
    return site;
  }
}
