/*
 * Leaf tree node labelled "Error pages" for one web application. Its popup menu has a single
 * action that adds an error page to that application. It keeps the application so that the action,
 * and callers of getWebApp, can reach it.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddErrorPageAction;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class ErrorPagesNode extends LeafTreeNode implements PopupMenuProvider {

	private WebAppConfig2 webApp;

	public ErrorPagesNode(TreeNode parent, WebAppConfig2 webApp) {
		super(parent);
		this.webApp = webApp;
	}

	public String toString() {
		return "Error pages";
	}

	public JPopupMenu createPopupMenu(Object[] childNodes) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem item = UiUtil.createMenuItem(null, new AddErrorPageAction("Add Error-page", this.webApp));
		popup.add(item);
		return popup;
	}

	public WebAppConfig2 getWebApp() {
		return this.webApp;
	}
}
