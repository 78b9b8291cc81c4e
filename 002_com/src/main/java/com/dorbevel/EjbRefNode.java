/*
 * Tree node wrapping one EjbRef. It is labelled by the reference's getName3() value and offers a
 * single Remove popup item. On reset it adds the reference back to the EjbReferencesNode parent's
 * references.
 */
package com.dorbevel;

import com.dorbevel.gui.RemoveAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;

public class EjbRefNode extends DefaultMutableTreeNode
		implements PopupMenuProvider, Refreshable2 {
	protected EjbRef ejbRef;

	public JPopupMenu createPopupMenu(Object[] selectedNodeObjects) {
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(UiUtil.createMenuItem(DetailTreePanel.iconSet
				.getIcon("remove"), new RemoveAction("Remove", this)));
		return popupMenu;
	}

	public String toString() {
		return ejbRef.getName3();
	}

	public EjbRefNode(EjbRef ejbRef) {
		this.ejbRef = ejbRef;
	}

	public EjbRef getEjbRef() {
		return ejbRef;
	}

	/**
	 * Casts the parent to EjbReferencesNode, so the node must be attached under one; a detached
	 * node fails here with a NullPointerException.
	 */
	public void reset() {
		((EjbReferencesNode) getParent()).getEjbReferences().addChild(ejbRef);
	}
}
