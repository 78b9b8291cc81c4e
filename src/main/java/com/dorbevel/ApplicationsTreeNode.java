/*
 * Groups the applications of one server under one tree node whose children are built from the
 * application names the administrator reports. It listens for property changes on the server
 * interactor. An "applications" change rebuilds the children and tells the tree model listener
 * that the structure under this node changed. Each child gets the same listener, host and
 * interactor as this node.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.server.ApplicationServerInteractor;
import com.dorbevel.gui.server.ApplicationTreeNode;
import com.dorbevel.gui.server.CreateNamedApplicationAction;
import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.server.ServiceConsole;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JMenuItem;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ApplicationsTreeNode extends ContainerTreeNode implements MenuProvider, PropertyChangeListener, BeanItem
{
    private Host host;
    private ApplicationServerInteractor interactor;
    private TreeModelListener listener;
    private String name;

    public String getNodeType()
    {
        return "applications";
    }

    public String toString()
    {
        // The label comes from the localized strings, not from the name field.
        return ServiceConsole.strings.getString("applications");
    }

    public JPopupMenu createPopupMenu(Object[] objects)
    {
        String itemName = ServiceConsole.strings.getString("app.create");
        JPopupMenu rc = new JPopupMenu(name);
        JMenuItem menuItem = ComponentUtils.createMenuItem(itemName,
                AssemblerPanel.iconRenderer.getPropertyIcon("deployApplication"),
                new CreateNamedApplicationAction(this, ServiceConsole.strings.getString("app.create")));

        rc.add(menuItem);
        return rc;
    }


    public void propertyChange(PropertyChangeEvent propertyChangeEvent)
    {
        // Other property names are ignored.
        if (propertyChangeEvent.getPropertyName().equals("applications")) {
            createChildList();
            if (listener != null) {
                // The cast selects the TreePath constructor, so the event carries a null path.
                listener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
            }
        }
    }


    public ApplicationServerInteractor getInteractor()
    {
        return interactor;
    }

    /**
     * Static accessors to the private interactor and host.
     */
    public static ApplicationServerInteractor interactorOf(ApplicationsTreeNode me)
    {
        return me.interactor;
    }

    public static Host hostOf(ApplicationsTreeNode me)
    {
        return me.host;
    }

    public void createChildList()
    {
        // The list is replaced before the remote call, so a communication failure leaves an empty
        // child list and shows the error in a dialog.
        children = new ArrayList();
        try {
            List applicationNames = interactor.getAdministrator().getApplicationNames();
            // For example, names "a" and "b" give two ApplicationTreeNode children in that order,
            // each built from the name's toString.
            for (int i = 0; i < applicationNames.size(); i++) {
                children.add(new ApplicationTreeNode(listener, this, host, interactor,
                        applicationNames.get(i).toString(), null));
            }
        } catch (RemoteException rex) {
            JOptionPane.showMessageDialog(ComponentUtils.findParentComponent(this), rex.getMessage(),
                    "Communication error", JOptionPane.ERROR_MESSAGE);
        }
    }

    public ApplicationsTreeNode(TreeModelListener listener, TreeNode parent, Host host, ApplicationServerInteractor interactor) throws RemoteException
    {
        super(parent);
        // Listener and interactor must be non-null, or a NullPointerException is thrown. Children
        // stay null until createChildList runs, and this node receives change events as soon as it
        // registers.
        if (listener == null) {
            throw new NullPointerException("listener was null");
        }
        this.listener = listener;
        this.host = host;
        this.interactor = interactor;
        if (this.interactor == null) {
            throw new NullPointerException("interactor was null");
        }
        this.interactor.addChangeListener(this);
        children = null;
    }

}
