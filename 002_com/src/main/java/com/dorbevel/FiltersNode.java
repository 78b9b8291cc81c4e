/*
 * Tree node labelled Filters whose children are FilterNode wrappers, created on each getChildAt
 * call from the web app's filter list. At construction it registers as a property listener on the
 * web app. A filters or jsps change makes it ask the stored tree-model listener to rebuild the
 * subtree, and any error from that listener is logged. The popup menu offers adding a filter to
 * the web app.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddFilterAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class FiltersNode extends TreeNodeBase implements PropertyChangeListener, PopupMenuProvider {

    private TreeModelListener listener;
    private WebAppConfig2 webApp;

    public JPopupMenu createPopupMenu(Object node[]){
        JPopupMenu menu = new JPopupMenu();
        menu.add(
            UiUtil.createMenuItem(
                null,
                new AddFilterAction(
                    "Add Filter",
                    webApp)));
        return menu;
    }

    public String toString() {
        return "Filters";
    }

    /**
     * The fourth constructor argument is not read.
     */
    public FiltersNode(TreeModelListener listener, TreeNode parent, WebAppConfig2 webApp, boolean unused) {
        super(parent);
        this.listener = listener;
        this.webApp = webApp;
        this.webApp.addPropertyListener(this);
    }

    public TreeNode getChildAt(int index) {
        // Index must be below getChildCount, which reads the same list.
        return new FilterNode(listener, this, (FilterDescriptor) getFilterList().get(index));
    }

    /**
     * Child access and child count both go through this method, so a subclass that overrides it
     * changes both together.
     */
    protected List getFilterList(){
        return webApp.getFilterList();
    }

    public WebAppConfig2 getWebApp(){
        return webApp;
    }

    /**
     * Rebuilds the subtree when the filter list of the model changes.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (!e.getPropertyName().equals("filters") && !e.getPropertyName().equals("jsps"))
            return;

        try {
            if (listener != null)
                listener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
        } catch (Throwable t) {
            AppFrame.logError(t);
        }
    }

    public int getChildCount() {
        return getFilterList().size();
    }

}
