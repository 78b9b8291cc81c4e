/*
 * A tree node for one deployed EJB package. Every TreeNode query goes through loadChildren, which
 * on first use asks the interactor's administrator for its beans and wraps each one in an entity,
 * session or message-driven node. Disposing the node asks the interactor to deploy, and the popup
 * menu offers removal. Communication and configuration failures are reported in dialogs rather
 * than thrown.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.gui.server.ejb.EJBPackageInteractor;
import com.dorbevel.server.ejb.administration.BeanAdministrator;
import com.dorbevel.server.ejb.administration.EntityBeanAdministrator;
import com.dorbevel.server.ejb.administration.MessageDrivenBeanAdministrator;
import com.dorbevel.server.ejb.administration.SessionBeanAdministrator;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class EJBPackageNode extends TreeNodeAdapter implements Disposable,
    BeanItem
{
  protected EJBPackageInteractor interactor;
  protected String name;

  /**
   * Set before loading is tried, so a failed load is not retried and the list stays as far as it
   * got.
   */
  protected boolean loaded;
  protected List childNodes;

  public String toString()
  {
    return name;
  }

  /**
   * Lazily fills childNodes on the first call and returns the same list afterwards.
   */
  protected List loadChildren()
  {
    if (!loaded)
    {
      loaded = true;
      try
      {
        List collection = interactor.getAdministrator().getBeans();

        for (int a = 0; a < collection.size(); a++)
        {
          BeanAdministrator current = (BeanAdministrator) collection.get(a);

          // Anything that is neither an entity nor a session administrator is cast to the
          // message-driven type, so any other type would fail with a ClassCastException.
          if (current instanceof EntityBeanAdministrator)
            childNodes.add(new EntityBeanNode2(this,
                (EntityBeanAdministrator) current));
          else if (current instanceof SessionBeanAdministrator)
            childNodes.add(new SessionBeanNode2(this,
                (SessionBeanAdministrator) current));
          else
            childNodes.add(new MessageDrivenBeanNode(this,
                (MessageDrivenBeanAdministrator) current));
        }
      }
      catch (RemoteException e)
      {
        // A remote failure resets this node through its host before the dialog is shown.
        HostTreeNode.resetNode(this);
        JOptionPane.showMessageDialog(null, e.getMessage(),
            "Communication Error", JOptionPane.ERROR_MESSAGE);
      }
      catch (InstantiationException e)
      {
        JOptionPane.showMessageDialog(null, e.getMessage(),
            "Configuration Error", JOptionPane.ERROR_MESSAGE);
      }
    }

    return childNodes;
  }

  /**
   * Any of these queries can trigger the remote load, and with it an error dialog.
   */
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

  public TreeNode getChildAt(int childIndex)
  {
    return (TreeNode) loadChildren().get(childIndex);
  }

  /**
   * Deployment errors are shown in a dialog placed over the assembler that owns this node, if one
   * is found.
   */
  public void dispose()
  {
    try
    {
      interactor.deploy();
    }
    catch (Exception e)
    {
      ComponentUtils.showError(e, ComponentUtils.findParentComponent(this));
    }
  }

  public JPopupMenu createPopupMenu(Object[] arguments)
  {
    JPopupMenu popupMenu = new JPopupMenu();
    popupMenu.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer
        .getPropertyIcon("remove"), new RemoveAction("Remove", this)));

    return popupMenu;
  }

  public String getNodeType()
  {
    return "ejbJar";
  }

  public EJBPackageInteractor getInteractor()
  {
    return interactor;
  }

  private final void initChildNodes()
  {
    // The list must exist before any tree query, because loadChildren appends to it.
    childNodes = new ArrayList();
  }

  public EJBPackageNode(TreeNode parent, String name,
      EJBPackageInteractor interactor)
  {
    super(parent);

    initChildNodes();

    this.interactor = interactor;
    this.name = name;
  }
}
