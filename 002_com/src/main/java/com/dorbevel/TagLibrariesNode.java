/*
 * Leaf tree node labelled "Tag libraries" for one web application. Its popup menu has a single
 * action that adds a tag library to that application. It keeps the application for that action and
 * for callers of getWebApp.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddTagLibraryAction;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class TagLibrariesNode extends LeafTreeNode implements PopupMenuProvider {

	private WebAppConfig2 webApp;

	public TagLibrariesNode(TreeNode parent, WebAppConfig2 webApp) {
		super(parent);
		this.webApp = webApp;
	}

	public String toString() {
		return "Tag libraries";
	}

	public JPopupMenu createPopupMenu(Object[] childNodes) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem item = UiUtil.createMenuItem(null, new AddTagLibraryAction("Add Tag-Library", this.webApp));
		popup.add(item);
		return popup;
	}

	public WebAppConfig2 getWebApp() {
		return this.webApp;
	}
}
