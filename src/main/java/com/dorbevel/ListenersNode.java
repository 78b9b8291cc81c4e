/*
 * Leaf tree node labelled "Listeners" for an HTTP application descriptor. Its popup menu, built
 * through ComponentUtils as a MenuProvider, holds one action that adds a listener to that
 * descriptor. getWebApp exposes the same descriptor to callers.
 */
package com.dorbevel;

import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;
import com.dorbevel.client.webappassembler.AddListenerAction;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class ListenersNode extends LeafTreeNode implements MenuProvider {

    private HttpApplicationDescriptor webApp;

    public ListenersNode(TreeNode parent, HttpApplicationDescriptor webApp) {
        super(parent);
        this.webApp = webApp;
    }

    public String toString() {
        return "Listeners";
    }

    public JPopupMenu createPopupMenu(Object[] childNodes) {
        JPopupMenu popup = new JPopupMenu();
        JMenuItem item = ComponentUtils.createMenuItem(null, new AddListenerAction("Add Listener", this.webApp));
        popup.add(item);
        return popup;
    }

    public HttpApplicationDescriptor getWebApp() {
        return this.webApp;
    }
}
