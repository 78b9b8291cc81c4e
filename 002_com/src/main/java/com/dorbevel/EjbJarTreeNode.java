/*
 * Tree node for one deployed EJB package that builds its child nodes on first use from the bean
 * administrators reported by the package interactor. Each TreeNode query (child lookup, count,
 * index, enumeration) goes through loadChildren, so whichever query comes first triggers the
 * remote fetch. Each bean becomes an entity, session or default node according to its
 * administrator type. The popup offers removal, and reset delegates to the interactor and shows
 * any error against the owning component.
 */
package com.dorbevel;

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

public class EjbJarTreeNode extends TreeNodeAdapter implements Refreshable2, Typed {

    @Override
    public JPopupMenu createPopupMenu(Object[] objects) {
        // The selected objects are ignored; the menu always holds a single remove item.
        JPopupMenu menu = new JPopupMenu();
        menu.add(UiUtil.createMenuItem(DetailTreePanel.IconSet.getIcon("remove"), new RemoveAction("Remove", this)));
        return menu;
    }

    public String toString() {
        return name;
    }

    public EjbJarTreeNode(TreeNode parent, String name, EJBPackageInteractor interactor) {
        super(parent);
        this.interactor = interactor;
        this.name = name;
    }

    public TreeNode getChildAt(int childIndex) {
        return (TreeNode)loadChildren().get(childIndex);
    }

    protected List loadChildren() {
        if (loaded == false) {
            // The flag is set before fetching, so a failed or partial load is not retried, and
            // children keeps whatever was added before the error.
            loaded = true;

            try {
                List beans = interactor.getAdministrator().getBeans();
                for (int i = 0; i < beans.size(); i++) {
                    BeanAdministrator admin = (BeanAdministrator)beans.get(i);
                    if (admin instanceof EntityBeanAdministrator) {
                        children.add(new EntityBeanNode(this, (EntityBeanAdministrator)admin));
                    } else if (admin instanceof SessionBeanAdministrator) {
                        children.add(new SessionBeanNode(this, (SessionBeanAdministrator)admin));
                    } else {
                        // Any administrator that is neither an entity nor a session administrator
                        // is cast to the message-driven type.
                        children.add(new DefaultBeanTreeNode(this, (MessageDrivenBeanAdministrator)admin));
                    }

                }
            } catch (RemoteException e) {
                // The host's connection is marked as lost before the user is told of the error.
                HostTreeNode.connectionLost(this);

                JOptionPane.showMessageDialog(null, e.getMessage(), "Communication Error", JOptionPane.ERROR_MESSAGE);
            } catch (InstantiationException e) {
                JOptionPane.showMessageDialog(null, e.getMessage(), "Configuration Error", JOptionPane.ERROR_MESSAGE);
            }

        }

        return children;
    }

    public int getChildCount() {
        return loadChildren().size();
    }

    public boolean getAllowsChildren() {
        return true;
    }

    public Enumeration children() {
        return Collections.enumeration(loadChildren());
    }

    public int getIndex(TreeNode node) {
        return loadChildren().indexOf(node);
    }

    public boolean isLeaf() {
        return false;
    }

    protected EJBPackageInteractor interactor;

    protected String                               name;

    protected List                                 children = new ArrayList();

    protected boolean                              loaded;

    public String getType() {
        return "ejbJar";
    }

    public EJBPackageInteractor getInteractor() {
        return interactor;
    }

    public void reset() {
        try {
            interactor.reset();
        } catch (Exception ex) {
            UiUtil.showError(ex, UiUtil.findOwnerComponent(this));
        }
    }
}
