/*
 * Lists a server's data sources as tree children, fetching the list from the interactor lazily and
 * caching it. A tick, or a "data-sources" property change from the interactor, clears the cache
 * and tells the tree listener the structure changed, so the next getChildCount or getChildAt
 * fetches again. A remote failure resets the node through HostTreeNode, shows an error dialog and
 * reports no children.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.RefreshAction;
import com.dorbevel.gui.server.AddDataSourceAction;
import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.server.DataSourceConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class DataSourcesNode extends TreeNodeAdapter implements TickListener, PropertyChangeListener, BeanItem
{
  private ApplicationInteractor interactor;
  /**
   * Holds the cached result of interactor.getDataSources(); null means not yet fetched or just
   * invalidated.
   */
  private List dataSources;
  private TreeModelListener listener;

  public String toString()
  { return ServiceConsole.strings.getString("dataSources");
  }

  public ApplicationInteractor getInteractor()
  { return interactor;
  }

  public int getChildCount()
  { try
    { if (dataSources==null)
        dataSources=interactor.getDataSources();

      return dataSources.size();
    }
    catch (RemoteException f)
    { HostTreeNode.resetNode(this);
      JOptionPane.showMessageDialog(null, ServiceConsole.strings.getString("connectionError"), f.getMessage(), JOptionPane.ERROR_MESSAGE);
      return 0;
    }
  }

  /**
   * A new DataSourceNode is built on every call, so repeated calls for the same index return
   * distinct objects.
   */
  public TreeNode getChildAt(int ind)
  { try
    { if (dataSources==null)
        dataSources=interactor.getDataSources();

      return new DataSourceNode(this, (DataSourceConfig)dataSources.get(ind));
    }
    catch (RemoteException f)
    { HostTreeNode.resetNode(this);
      JOptionPane.showMessageDialog(null, ServiceConsole.strings.getString("connectionError"), f.getMessage(), JOptionPane.ERROR_MESSAGE);
      return null;
    }
  }

  public void tick()
  {
    dataSources=null;
    listener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
  }

  /**
   * The constructor registers this node with the interactor before it sets the listener field, so
   * an event arriving in between finds listener null and is ignored.
   */
  public void propertyChange(PropertyChangeEvent event)
  {
    if (event.getPropertyName().equals("data-sources"))
    { if (listener!=null)
      { dataSources=null;
        listener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
      }
    }
  }

  /**
   * Offers installing a new data source and a refresh action bound to this node.
   */
  public JPopupMenu createPopupMenu(Object[] sel)
  { JPopupMenu menu=new JPopupMenu(ServiceConsole.strings.getString("dataSources"));
    menu.add(ComponentUtils.createMenuItem(null, new AddDataSourceAction(ServiceConsole.strings.getString("datasource.install"), interactor)));
    menu.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("refresh"), new RefreshAction(ServiceConsole.strings.getString("refresh"), this)));
    return menu;
  }

  public String getNodeType()
  { return "dataSources";
  }

  public DataSourcesNode(TreeModelListener listener, TreeNode parent, ApplicationInteractor interactor)
  { super(parent);
    this.interactor=interactor;
    interactor.addChangeListener(this);
    this.listener=listener;
  }
}
