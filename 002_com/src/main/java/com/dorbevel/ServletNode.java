/*
 * Leaf tree node for one servlet descriptor, labelled with its getName3 value and typed as
 * "servlet". Its popup menu edits the servlet's parameters and takes the web application from the
 * parent node.
 */
package com.dorbevel;

import com.dorbevel.server.http.deployment.ServletDescriptor;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

public class ServletNode extends LeafTreeNode implements PopupMenuProvider, Typed {
    private TreeModelListener listener;
    private ServletDescriptor servletDescriptor;

    public ServletNode(TreeModelListener listener, TreeNode parent, ServletDescriptor servletDescriptor) {
        super(parent);
        this.listener = listener;
        this.servletDescriptor = servletDescriptor;
    }

    public String toString() {
        return this.servletDescriptor.getName3();
    }

    public JPopupMenu createPopupMenu(Object[] childNodes) {
        // The parent must be a ServletsNode, or the cast throws ClassCastException.
        return new ParameterPopupMenu(this.servletDescriptor, ((ServletsNode) this.getParent()).getWebApp());
    }

    public ServletDescriptor getServletDescriptor() {
        return this.servletDescriptor;
    }

    public String getType() {
        return "servlet";
    }
}
