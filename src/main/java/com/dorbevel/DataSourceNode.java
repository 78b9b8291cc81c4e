/*
 * Shows one data source configuration as a leaf in the server tree, labelled by its location. Its
 * popup menu offers a remove item, and dispose removes the data source on the server through the
 * interactor of the parent DataSourcesNode, using that same location string as the key.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.gui.server.ServiceConsole;
import com.dorbevel.server.DataSourceConfig;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class DataSourceNode extends LeafTreeNode implements MenuProvider, Disposable, BeanItem
{
  private DataSourceConfig dataSourceConfig;

  public DataSourceConfig getDataSourceConfig()
  { return dataSourceConfig;
  }

  public String toString()
  { return dataSourceConfig.getLocation();
  }

  public JPopupMenu createPopupMenu(Object[] sel)
  { JPopupMenu menu=new JPopupMenu();
    // The remove action gets this node itself as its target, with its label from the console's
    // string table.
    menu.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"), new RemoveAction(ServiceConsole.strings.getString("remove"), this)));
    return menu;
  }

  /**
   * Removes this data source on the server by its location. The parent must be a DataSourcesNode
   * or the cast fails. Errors are shown in a dialog, not rethrown.
   */
  public void dispose()
  { if (getParent()==null)
      throw new NullPointerException("parent was null");
    try
    { ((DataSourcesNode)getParent()).getInteractor().removeDataSource(dataSourceConfig.getLocation());
    }
    catch (Exception e)
    { ComponentUtils.showError(e, ComponentUtils.findParentComponent(this));
    }
  }

  public String getNodeType()
  { return "dataSource";
  }

  /**
   * The parent is where dispose later finds the interactor, so it must be set here for removal to
   * work.
   */
  public DataSourceNode(TreeNode parent, DataSourceConfig dataSourceConfig)
  { super(parent);
    this.dataSourceConfig=dataSourceConfig;
  }
}
