package com.dorbevel;

import com.dorbevel.client.assembler.AddSecurityRoleAction;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Enumeration;

import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;
import javax.swing.tree.TreePath;

/**
 * Tree node for the roles of webApp. Children are not stored: count and children are read from
 * webApp.getItems() on each call, so they always follow that list.
 */
public class SecurityRolesNode implements TreeNode, PropertyChangeListener,
		PopupMenuProvider {
	private TreeNode parent;

	private EntryListenable webApp;

	private TreeModelListener listener;

	private boolean readOnly;

	public EntryListenable getWebApp() {
		return webApp;
	}

	/**
	 * Read-only nodes offer no popup and return null.
	 */
	public JPopupMenu createPopupMenu(Object[] selectedObjects) {
		if (readOnly)
			return null;
		JPopupMenu popupMenu = new JPopupMenu();

		popupMenu.add(UiUtil.createMenuItem(null, new AddSecurityRoleAction(
				"Add Security-Role", webApp)));
		return popupMenu;
	}

	public String toString() {
		return "Security Roles";
	}

	/**
	 * Builds a new SecurityRoleNode on every call, so getIndex matches by role, not by node
	 * identity. childIndex must be within 0 to getChildCount() - 1.
	 */
	public TreeNode getChildAt(int childIndex) {
		return new SecurityRoleNode(this, (SecurityRole) webApp.getItems()
				.get(childIndex));
	}

	public TreeNode getParent() {
		return parent;
	}

	public SecurityRolesNode(TreeModelListener listener, TreeNode parent,
			EntryListenable webApp, boolean readOnly) {
		this.parent = parent;
		this.webApp = webApp;
		this.listener = listener;
		this.readOnly = readOnly;
		webApp.addPropertyListener(this);
	}

	/**
	 * Only "securityRoles" changes rebuild the tree. Errors thrown by the listener are logged, not
	 * passed back to whoever fired the change.
	 */
	public void propertyChange(PropertyChangeEvent evt) {
		if (!evt.getPropertyName().equals("securityRoles"))
			return;

		try {
			if (listener != null)
				listener.treeStructureChanged(new TreeModelEvent(this,
						(TreePath) null));
		} catch (Throwable throwable) {
			AppFrame.logError(throwable);
		}
	}

	public int getChildCount() {
		return webApp.getItems().size();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	public Enumeration children() {
		return null;
	}

	/**
	 * Returns -1 for any other node type, or for a role no longer in the list.
	 */
	public int getIndex(TreeNode node) {
		if (node instanceof SecurityRoleNode)
			return webApp.getItems().indexOf(
					((SecurityRoleNode) node).getRole());

		return -1;
	}

	public boolean isLeaf() {
		return false;
	}
}
