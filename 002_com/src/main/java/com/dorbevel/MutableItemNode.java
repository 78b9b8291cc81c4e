/*
 * Tree node wrapping one SecurityRoleRef, shown by its getName3() value, with a Remove popup item.
 * reset adds the reference to the parent RoleMappingsNode's role mappings again.
 */
package com.dorbevel;

import com.dorbevel.gui.RemoveAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

public class MutableItemNode extends DefaultMutableTreeNode implements
		PopupMenuProvider, Refreshable2 {

	protected SecurityRoleRef item;

	public JPopupMenu createPopupMenu(Object[] selectedNodeObjects) {
		JPopupMenu popupMenu = new JPopupMenu();

		popupMenu.add(UiUtil.createMenuItem(DetailTreePanel.iconSet
				.getIcon("remove"), new RemoveAction("Remove", this)));
		return popupMenu;
	}

	public SecurityRoleRef getItem() {
		return item;
	}

	public String toString() {
		return item.getName3();
	}

	public MutableItemNode(SecurityRoleRef item) {
		this.item = item;
	}

	public void reset() {
		((RoleMappingsNode) getParent()).getRoleMappings().addSecurityRoleRef(
				item);
	}

	/**
	 * Returns the same field as getItem.
	 */
	public SecurityRoleRef getItemValue() {
		return item;
	}
}
