/*
 * Tree node for an entity bean that shows a fields child only while the bean uses
 * container-managed persistence. The fields node is built once in the constructor and kept, so
 * propertyChange can add or remove that same instance when the containerManagedPersistence
 * property changes. It then tells the listener that the structure below this node changed.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;

import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class CmpEntityNode extends BeanTreeNode2 {
    protected EntityDescriptor2 entity;
    protected TreeNode fieldsNode;

    public CmpEntityNode(TreeModelListener l, TreeNode parent, EntityDescriptor2 descriptor, boolean sal) {
        super(l, parent, descriptor, sal);
        this.entity = descriptor;

        this.fieldsNode = new FieldsNode(l, this, descriptor, sal);

        // The fields node is only shown for container-managed persistence
        if (entity.isContainerManaged()) {
            children.add(fieldsNode);
        }
    }
    public void propertyChange(PropertyChangeEvent e) {
        if (e.getPropertyName().equals("containerManagedPersistence")) {
            if (entity.isContainerManaged()) {
                // The contains check keeps the node from being added twice if the event arrives
                // while it is already shown.
                if (!children.contains(fieldsNode)) children.add(fieldsNode);

            } else {
                children.remove(fieldsNode);
            }
            try {
                // Any failure in the listener is logged rather than passed back to whoever fired
                // the property event.
                if (treeModelListener != null) treeModelListener.treeStructureChanged(new TreeModelEvent(this, (TreePath)null));
            } catch (Throwable t) {
                AppFrame.logError(t);
            }
        }
    }
}
