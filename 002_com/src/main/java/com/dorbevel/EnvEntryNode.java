/*
 * Tree node for one EnvEntry. The node shows the entry's getName3() value and offers a Remove
 * popup item; reset moves the parent environment's depth to this entry's position in its list.
 */
package com.dorbevel;

import com.dorbevel.gui.RemoveAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.DefaultMutableTreeNode;
import javax.swing.tree.TreeNode;

public class EnvEntryNode extends DefaultMutableTreeNode implements
		PopupMenuProvider, Refreshable2 {
	protected EnvEntry envEntry;

	public JPopupMenu createPopupMenu(Object[] selectedNodeObjects) {
		JPopupMenu popupMenu = new JPopupMenu();
		popupMenu.add(UiUtil.createMenuItem(DetailTreePanel.iconSet
				.getIcon("remove"), new RemoveAction("Remove", this)));
		return popupMenu;
	}

	public String toString() {
		return envEntry.getName3();
	}

	public EnvEntryNode(TreeNode parent, EnvEntry envEntry) {
		// Stores the entry as user object with children disallowed; the parent argument is not
		// kept.
		super(envEntry, false);
		this.envEntry = envEntry;
	}

	public EnvEntry getEnvEntry() {
		return envEntry;
	}

	public void reset() {
		ObservableModel parentList = ((EnvironmentNode) getParent())
				.getEnvironment();
		// If the entry is not in getVirtualHosts, indexOf yields -1 and that is passed to
		// setDepth.
		parentList.setDepth(parentList.getVirtualHosts().indexOf(envEntry));
	}
}
