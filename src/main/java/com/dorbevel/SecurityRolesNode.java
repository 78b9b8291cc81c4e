/*
 * Tree node grouping a SecurityRoleHolder's roles under the label "Security Roles". The
 * constructor registers it as a change listener on the holder. Only "securityRoles" property
 * events are turned into a structure change for the given TreeModelListener. Unless read-only, its
 * popup offers "Add Security-Role" for the holder. getIndex maps a SecurityRoleNode back to its
 * role's position.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.AddSecurityRoleAction;
import com.dorbevel.client.assembler.Assembler;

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
 * webApp.getLifecycleListeners() on each call, so they always follow that list.
 */
public class SecurityRolesNode implements TreeNode, PropertyChangeListener,
		MenuProvider {
	private TreeNode parent;

	private SecurityRoleHolder webApp;

	private TreeModelListener listener;

	private boolean readOnly;

	public SecurityRoleHolder getSecurityRoles() {
		return webApp;
	}

	public JPopupMenu createPopupMenu(Object[] selectedObjects) {
		// Read-only nodes return null rather than an empty menu.
		if (readOnly)
			return null;
		JPopupMenu popupMenu = new JPopupMenu();

		popupMenu.add(ComponentUtils.createMenuItem(null, new AddSecurityRoleAction(
				"Add Security-Role", webApp)));
		return popupMenu;
	}

	public String toString() {
		return "Security Roles";
	}

	/**
	 * A new SecurityRoleNode is built on each call, so two calls for one index give distinct
	 * objects; getIndex therefore matches by role, not by node.
	 */
	public TreeNode getChildAt(int childIndex) {
		return new SecurityRoleNode(this, (com.dorbevel.server.deployment.SecurityRole) webApp.getLifecycleListeners()
				.get(childIndex));
	}

	public TreeNode getParent() {
		return parent;
	}

	public SecurityRolesNode(TreeModelListener listener, TreeNode parent,
			SecurityRoleHolder webApp, boolean readOnly) {
		this.parent = parent;
		this.webApp = webApp;
		this.listener = listener;
		this.readOnly = readOnly;
		webApp.addChangeListener(this);
	}

	public void propertyChange(PropertyChangeEvent evt) {
		if (!evt.getPropertyName().equals("securityRoles"))
			return;

		try {
			// Without a listener the event is dropped; throwables are logged so the notifying
			// holder is not interrupted.
			if (listener != null)
				listener.treeStructureChanged(new TreeModelEvent(this,
						(TreePath) null));
		} catch (Throwable throwable) {
			Assembler.logError(throwable);
		}
	}

	public int getChildCount() {
		return webApp.getLifecycleListeners().size();
	}

	public boolean getAllowsChildren() {
		return true;
	}

	/**
	 * Returns null rather than an enumeration; walk the children with getChildCount and
	 * getChildAt.
	 */
	public Enumeration children() {
		return null;
	}

	/**
	 * Any other node type gives -1, as does a SecurityRoleNode whose role is no longer in the
	 * list.
	 */
	public int getIndex(TreeNode node) {
		if (node instanceof SecurityRoleNode)
			return webApp.getLifecycleListeners().indexOf(
					((SecurityRoleNode) node).getRole());

		return -1;
	}

	/**
	 * Never a leaf, even with zero roles, so the tree shows it as expandable.
	 */
	public boolean isLeaf() {
		return false;
	}
}
