/*
 * Leaf tree node labelled "Welcome Files" for one web application. Its popup menu has a single
 * action that adds a welcome file to that application. It keeps the application for that action
 * and for callers of getWebApp.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.AddWelcomeFileAction;

import javax.swing.JMenuItem;
import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class WelcomeFilesNode extends LeafTreeNode implements PopupMenuProvider {

	private WebAppConfig2 webApp;

	public WelcomeFilesNode(TreeNode parent, WebAppConfig2 webApp) {
		super(parent);
		this.webApp = webApp;
	}

	public String toString() {
		return "Welcome Files";
	}

	public JPopupMenu createPopupMenu(Object[] childNodes) {
		JPopupMenu popup = new JPopupMenu();
		JMenuItem item = UiUtil.createMenuItem(null, new AddWelcomeFileAction("Add Welcome-File", this.webApp));
		popup.add(item);
		return popup;
	}

	public WebAppConfig2 getWebApp() {
		return this.webApp;
	}
}
