/*
 * Represents an application client in the server tree as a node labelled by its name, holding the
 * interactor for that client. Its popup menu offers launching the client locally and removing the
 * node, and each action is given this node.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.gui.server.client.ApplicationClientInteractor;
import com.dorbevel.gui.server.client.LaunchApplicationClientAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class ApplicationClientTreeNode extends TreeNodeAdapter implements Disposable, BeanItem
{
    protected String name;
    public ApplicationClientInteractor interactor;

    public String toString()
    {
        return name;
    }

    public JPopupMenu createPopupMenu(Object[] objects)
    {
        JPopupMenu rc = new JPopupMenu(name);
        LaunchApplicationClientAction startMi = new LaunchApplicationClientAction(this, "Launch (Locally)");

        rc.add(startMi);
        rc.add(ComponentUtils.createMenuItem(AssemblerPanel.iconRenderer.getPropertyIcon("remove"),
                new RemoveAction("Remove", this)));
        return rc;
    }

    public void dispose()
    {
        try {
            interactor.startClient();
        } catch (Exception ex) {
            // Any failure is shown as an error dialog placed relative to this node's parent
            // component.
            ComponentUtils.showError(ex, ComponentUtils.findParentComponent(this));
        }
    }

    public String getNodeType()
    {
        return "applicationClient";
    }

    public ApplicationClientTreeNode(TreeNode parent, String newName, ApplicationClientInteractor i)
    {
        super(parent);
        name = newName;
        interactor = i;
    }
}
