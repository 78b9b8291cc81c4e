/*
 * Tree node for one ResourceRef. It keeps its own parent reference from the constructor and
 * overrides getParent, so the DefaultMutableTreeNode parent link is not what callers see. Any
 * property change it receives is reported to the stored TreeModelListener as a structure change.
 * reset adds the reference back to the parent's resource references.
 */
package com.dorbevel;

import com.dorbevel.gui.RemoveAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

public class ResourceRefNode extends DefaultMutableTreeNode implements
		PropertyChangeListener, PopupMenuProvider, Refreshable2 {
	private TreeModelListener listener;

	protected ResourceRef resourceRef;

	/**
	 * Set only by the constructor; inserting the node elsewhere does not change what getParent
	 * returns.
	 */
	private TreeNode parent;

	public JPopupMenu createPopupMenu(Object[] selectedNodeObjects) {
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(UiUtil.createMenuItem(DetailTreePanel.iconSet
				.getIcon("remove"), new RemoveAction("Remove", this)));
		return popupMenu;
	}

	public String toString() {
		return resourceRef.getName3();
	}

	public ResourceRefNode(TreeModelListener listener, TreeNode parent,
			ResourceRef resourceRef) {
		this.listener = listener;
		this.resourceRef = resourceRef;
		this.parent = parent;
	}

	public TreeNode getParent() {
		return parent;
	}

	/**
	 * Reacts to every event regardless of property name, using a null path. Throwables from the
	 * listener are logged, not rethrown, so the event source goes on notifying others. The
	 * constructor does not register the node with resourceRef.
	 */
	public void propertyChange(PropertyChangeEvent e) {
		try {
			if (listener != null)
				listener.treeStructureChanged(new TreeModelEvent(this,
						(TreePath) null));
		} catch (Throwable throwable) {
			AppFrame.logError(throwable);
		}
	}

	/**
	 * Requires the constructor's parent to be a ResourceReferencesNode.
	 */
	public void reset() {
		((ResourceReferencesNode) getParent()).getResourceReferences()
				.addChild(resourceRef);
	}

	public ResourceRef getResourceRef() {
		return resourceRef;
	}
}
