/*
 * Tree node for one application client, shown by its name. Its popup menu offers a local launch
 * and a removal action, and reset is passed on to the interactor held in a public field.
 */
package com.dorbevel;

import com.dorbevel.gui.RemoveAction;
import com.dorbevel.gui.server.client.ApplicationClientInteractor;
import com.dorbevel.gui.server.client.LaunchApplicationClientAction;

import javax.swing.JPopupMenu;
import javax.swing.tree.TreeNode;

public class ApplicationClientTreeNode extends TreeNodeAdapter implements Refreshable2,Typed {
	protected String name;
	public ApplicationClientInteractor interactor;

	public JPopupMenu createPopupMenu(Object [] selectedNodes) {
		JPopupMenu menu=new JPopupMenu(name);
		
		menu.add(new LaunchApplicationClientAction(this,"Launch (Locally)"));
		menu.add(UiUtil.createMenuItem(DetailTreePanel.iconSet.getIcon("remove"), new RemoveAction("Remove", this)));
		return menu;
	}
	
	@Override
	public String toString() {
		return name;
	}
	
	public ApplicationClientTreeNode(TreeNode parent,String name,ApplicationClientInteractor interactor) {
		super(parent);

		this.name=name;		
		this.interactor=interactor;
	}

	public String getType() {
		return "applicationClient";
	}

	/**
	 * Passes the call to the interactor. Any exception becomes an error dialog owned by the
	 * component found for this node and is not rethrown.
	 */
	public void reset() {
		try {
			interactor.reset();
		}
		catch(Exception e) {
			UiUtil.showError(e,UiUtil.findOwnerComponent(this));
		}
	}
}
