/*
 * A tree node labelled "Filters" that presents an HttpApplicationDescriptor's filters as child
 * nodes. Children are not stored: each count or lookup reads the descriptor's current filter list,
 * and getChildAt builds a fresh FilterNode on every call. The node registers itself as a change
 * listener on the descriptor. When the "filters" or "jsps" property changes, it tells the tree
 * model listener that the whole structure changed. Its popup menu offers an Add Filter action for
 * the descriptor.
 */
package com.dorbevel;

import com.dorbevel.client.ejbmaker.EJBMaker;
import com.dorbevel.client.webappassembler.AddFilterAction;
import com.dorbevel.server.http.deployment.FilterDescriptor;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class FiltersTreeNode extends ContainerTreeNode
        implements PropertyChangeListener, MenuProvider {


    @Override

    public int getChildCount() {
        return getFilters().size();
    }

    @Override

    public TreeNode getChildAt(int num) {
        // Builds a new node on each call, so the same index yields different node objects across
        // calls.
        return new FilterNode(listener, this, (FilterDescriptor) getFilters().get(num));
    }

    @Override

    public String toString() {
        return "Filters";
    }

    protected List getFilters() {
        return descriptor.getFilters();
    }

    public HttpApplicationDescriptor getDescriptor() {
        return descriptor;
    }

    @Override

    public void propertyChange(PropertyChangeEvent pce) {
        if (!pce.getPropertyName().equals("filters") && !pce.getPropertyName().equals("jsps"))
            return;
        try {
            // Errors from the listener are logged rather than rethrown, so a failing tree update
            // does not escape into the descriptor's change notification.
            if (listener != null)
                listener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
        } catch (Throwable t) {
            EJBMaker.logError(t);
        }
    }

    @Override

    public JPopupMenu createPopupMenu(Object popupObj[]) {
        JPopupMenu menu = new JPopupMenu();
        menu.add(ComponentUtils.createMenuItem(null, new AddFilterAction("Add Filter", descriptor)));
        return menu;
    }

    public FiltersTreeNode(TreeModelListener l, TreeNode tn, HttpApplicationDescriptor hdd, boolean bool) {
        super(tn);
        listener = l;
        descriptor = hdd;
        // Registering here sends every later property change on the descriptor to propertyChange.
        descriptor.addChangeListener(this);
    }

    private HttpApplicationDescriptor descriptor;
    private TreeModelListener listener;
}
