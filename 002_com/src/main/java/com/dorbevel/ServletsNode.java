/*
 * Tree node labelled JSPs or Servlets by its jsp flag, whose children are ServletNode wrappers
 * created on each getChildAt call from the list the flag selects. At construction it registers as
 * a property listener on the web app. On a servlets or jsps change it asks the stored tree-model
 * listener to rebuild its subtree and logs any failure. The popup menu's add action receives the
 * same flag together with a matching label.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddServletAction;
import com.dorbevel.server.http.deployment.ServletDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ServletsNode extends TreeNodeBase implements PropertyChangeListener, PopupMenuProvider {

    private TreeModelListener listener;
    private WebAppConfig2 webApp;
    private boolean jsp;

    public boolean isJsp() {
        return jsp;
    }
    
    public JPopupMenu createPopupMenu(Object node[]){
        JPopupMenu menu = new JPopupMenu();
        menu.add(
            UiUtil.createMenuItem(
                null,
                new AddServletAction(
                    jsp ? "Add JSP" : "Add Servlet",
                    webApp,
                    jsp)));
        return menu;
    }

    public String toString() {
        if(jsp) return "JSPs";
        else return "Servlets";
    }

    public ServletsNode(TreeModelListener listener, TreeNode parent, WebAppConfig2 webApp, boolean jsp) {
        super(parent);
        this.listener = listener;
        this.webApp = webApp;
        this.jsp = jsp;
        this.webApp.addPropertyListener(this);
    }

    public TreeNode getChildAt(int index) {
        // Index must be below getChildCount, which reads the same list.
        return new ServletNode(listener, this, (ServletDescriptor) getServletList().get(index));
    }

    public WebAppConfig2 getWebApp(){
        return webApp;
    }

    /**
     * Rebuilds the subtree when the servlet or JSP list of the model changes.
     */
    public void propertyChange(PropertyChangeEvent e) {
        if (!e.getPropertyName().equals("servlets") && !e.getPropertyName().equals("jsps"))
            return;

        try {
            if (listener != null)
                listener.treeStructureChanged(new TreeModelEvent(this, (TreePath) null));
        } catch (Throwable t) {
            AppFrame.logError(t);
        }
    }

    public int getChildCount() {
        return getServletList().size();
    }

    /**
     * Uses the same flag-to-list choice as ServletTableModel2.getServletList, getJars for JSPs and
     * getIncludes for servlets, so the tree and the table list the same entries.
     */
    protected List getServletList() {
        if(jsp) return webApp.getJars();
        else return webApp.getIncludes();
    }

}
