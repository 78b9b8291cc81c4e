/*
 * Shows an HTTP application binding in the tree, labelled with its name and deployment. For
 * example, name "shop" with deployment "shop-app" displays as "shop (shop-app)". The node always
 * has one SessionsNode child that shares the same interactor.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.server.http.HttpApplicationInteractor;
import com.dorbevel.gui.server.http.RemoveHttpApplicationBindingAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class HttpApplicationBindingNode extends ContainerTreeNode implements MenuProvider, BeanItem
{
  protected String name;
  protected HttpApplicationInteractor interactor;
    
  public String toString()
  { return name + " (" + interactor.getDeploymentName() + ')';
  }
  
  /**
   * No menu is offered when the binding path is null or at most one character long, such as "/".
   * Otherwise the menu holds a single remove action.
   */
  public JPopupMenu createPopupMenu(Object[] sel)
  { if (interactor.getBindingPath()==null)
      return null;
    if (interactor.getBindingPath().length()<=1)
      return null;
    JPopupMenu menu=new JPopupMenu();
    menu.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"), new RemoveHttpApplicationBindingAction("Remove", interactor, ComponentUtils.findParentComponent(this))));
    return menu;
  }
  
  public String getNodeType()
  { return "httpApplicationBinding";
  }
      
  public HttpApplicationBindingNode(TreeNode parent, String name, HttpApplicationInteractor interactor)
  { super(parent);
    this.name=name;
    this.interactor=interactor;
    children.add(new SessionsNode(this, interactor));
  }
}
