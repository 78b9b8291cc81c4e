/*
 * Leaf tree node for one SecurityRole, shown by its getName3() value, with a Remove popup item.
 * The parent is handed to LeafTreeNode. reset registers the role again with the holder returned by
 * the parent SecurityRolesNode's getWebApp.
 */
package com.dorbevel;

import com.dorbevel.gui.RemoveAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class SecurityRoleNode extends LeafTreeNode
		implements PopupMenuProvider, Refreshable2 {
	private SecurityRole role;

	public JPopupMenu createPopupMenu(Object[] selectedNodeObjects) {
		JPopupMenu popupMenu = new JPopupMenu();

		popupMenu.add(UiUtil.createMenuItem(DetailTreePanel.iconSet
				.getIcon("remove"), new RemoveAction("Remove", this)));
		return popupMenu;
	}

	public String toString() {
		return role.getName3();
	}

	public SecurityRoleNode(TreeNode parent, SecurityRole role) {
		super(parent);
		this.role = role;
	}

	public SecurityRole getRole() {
		return role;
	}

	public void reset() {
		// Checked before the cast so a detached node fails with a named message.
		if (getParent() == null)
			throw new NullPointerException("parent was null");
		((SecurityRolesNode) getParent()).getWebApp().addEntryListener(role);
	}
}
