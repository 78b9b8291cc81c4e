/*
 * Tree node for the HTTP server part of a server connection, with one HttpSiteNode child per site
 * that the HttpServerInteractor reports. loadChildren builds the children lazily on the first
 * getChildAt or getChildCount and caches them in an array. A "httpSites" or "sites" property
 * change from either the connection or the interactor clears that cache and tells the tree model
 * listener the structure changed, so the next query reloads. The node also supplies a popup menu
 * of server actions and a properties window.
 */
package com.dorbevel;

import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.gui.server.http.HttpServerInteractor;
import com.dorbevel.gui.server.http.ShutdownHttpServerAction;
import com.dorbevel.gui.server.http.AddWebSiteAction;
import com.dorbevel.gui.server.http.RefreshWebSitesAction;
import com.dorbevel.gui.server.http.HttpSiteInteractor;

import java.awt.Toolkit;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.rmi.RemoteException;
import java.util.Arrays;
import java.util.Collections;
import java.util.Enumeration;
import java.util.List;

import javax.naming.NamingException;
import javax.swing.JFrame;
import javax.swing.JOptionPane;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class HttpServerNode
    extends TreeNodeAdapter
    implements PropertyChangeListener {

    @Override
    public String toString() {
        // JTree renders nodes through toString by default, so this is the visible label.
        return "HTTP";
    }

    private void ensureChildrenLoaded() throws RemoteException {}

    public HttpServerNode(
        TreeModelListener parent,
        TreeNode parentNode,
        ServerConnection interactor2,
        HttpServerInteractor interactor)
    {
        super(parentNode);
        this.listener = parent;
        this.siteParent = interactor2;
        this.interactor = interactor;
        // Registered on both sources because either may report site changes.
        this.siteParent.addPropertyListener(this);
        this.interactor.addPropertyListener(this);
    }

    public HttpServerInteractor getInteractor() {
        return interactor;
    }

    @Override
    public TreeNode getChildAt(int childIndex) {
        try {
            // The first access makes a remote call; after that the cached array answers until a
            // property change clears it.
            if (children == null)
                loadChildren();
            return children[childIndex];
        } catch (RemoteException ex) {
            // On a connection failure the user is told and null is returned instead of a node.
            JOptionPane.showMessageDialog(null, "Connection Error");
            return null;
        }
    }

    @Override
    public boolean getAllowsChildren() {
        return true;
    }

    @Override
    public TreeNode getParent() {
        return parentNode;
    }

    @Override
    public int getIndex(TreeNode node) {
        return -1;
    }

    @Override
    public boolean isLeaf() {
        return false;
    }

    @Override
    @SuppressWarnings("rawtypes")
    public Enumeration children() {
        try {
            ensureChildrenLoaded();
        } catch (RemoteException ex2) {
            JOptionPane.showMessageDialog(null, ex2.getMessage());
            return Collections.enumeration(Collections.EMPTY_LIST);
        }
        @SuppressWarnings("unchecked")
        Enumeration result = Collections.enumeration(Arrays.asList(children));
        return result;
    }

    @Override
    public void propertyChange(PropertyChangeEvent event) {
        // Only site-related properties matter; other property changes leave the cache alone.
        if (event.getPropertyName().equals("httpSites")
            || event.getPropertyName().equals("sites")) {
            children = null;
            // The event carries this node as source and no path; with no listener the cache is
            // still cleared and reloaded on the next query.
            if (listener != null)
                listener.treeStructureChanged(
                    new TreeModelEvent(this, (TreePath) null));
        }
    }

    /**
     * The argument is not read; each call builds a new menu with shutdown, a separator, then the
     * add-site and properties actions, each given this node.
     */
    public JPopupMenu createPopupMenu(Object[] dummy) {
        JPopupMenu pop = new JPopupMenu("HTTP");
        ShutdownHttpServerAction shutdown = new ShutdownHttpServerAction(this, "Shutdown");
        AddWebSiteAction add = new AddWebSiteAction(this, "Add Web-Site");
        RefreshWebSitesAction props = new RefreshWebSitesAction(this, "Properties");
        pop.add(shutdown);
        pop.addSeparator();
        pop.add(add);
        pop.add(props);
        return pop;
    }

    @Override
    public int getChildCount() {
        try {
            if (children == null)
                loadChildren();

            return children.length;
        } catch (RemoteException ex) {
            // Unlike getChildAt, a failure here is also passed to HostTreeNode.handleRemoteError
            // before the message, and the count becomes 0.
            HostTreeNode.handleRemoteError(this);
            JOptionPane.showMessageDialog(null, ex.getMessage());
            return 0;
        }
    }

    public void showProperties() {
        try {
            JFrame props = new JFrame("HTTP properties");
            props.setContentPane(new RemoteHttpServerConfig(interactor));
            props.setIconImage(
                Toolkit
                    .getDefaultToolkit()
                    .getImage(
                        getClass().getClassLoader().getResource(
                            "icons/webservice.gif")));
            props.pack();
            // Width and height are the preferred size plus the frame insets, e.g. a 400 by 300
            // preferred size with 4-pixel side and bottom insets and a 24-pixel top inset becomes
            // 408 by 328.
            props.setSize(
                (int) (props.getPreferredSize().getWidth()
                    + props.getInsets().right
                    + props.getInsets().left),
                (int) (props.getPreferredSize().getHeight()
                    + props.getInsets().top
                    + props.getInsets().bottom));
            props.show();
            // The window is made not resizable, so the computed size stays fixed.
            props.setResizable(false);
            props.setVisible(true);
        } catch (RemoteException ex) {
            ex.printStackTrace();
            JOptionPane.showMessageDialog(null, ex.getMessage());
        } catch (InstantiationException ex1) {
            ex1.printStackTrace();
            JOptionPane.showMessageDialog(null, ex1.getMessage());
        }
    }

    public void loadChildren() throws RemoteException {
        List list = interactor.getSites();
        // The array is sized before the nodes are built. If a node fails to build, it is left out
        // and the array is shortened to the nodes that were built.
        children = new HttpSiteNode[list.size()];
        // Nodes are written at index built rather than i, so a failed site leaves no gap: with
        // three sites where the second throws, built ends at 2 and the array is copied down to two
        // nodes.
        int built = 0;
        for (int i = 0; i < children.length; i++) {
            try {
                children[built] =
                    new HttpSiteNode(
                        listener,
                        this,
                        siteParent,
                        ((HttpSiteInteractor) list.get(i)));
                built++;
            } catch (NamingException ex) {
                // A failed site is only printed and skipped.
                ex.printStackTrace();
            } catch (InstantiationException ex1) {
                ex1.printStackTrace();
            }
        }
        if (built < children.length)
            children = Arrays.copyOf(children, built);
    }

    private HttpSiteNode[] children;
    protected TreeModelListener listener;
    public ServerConnection siteParent;
    public HttpServerInteractor interactor;

}
