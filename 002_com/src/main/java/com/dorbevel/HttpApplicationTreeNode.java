package com.dorbevel;

import com.dorbevel.client.webappassembler.WebAppAssembler;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.gui.server.http.HttpApplicationInteractor;
import com.dorbevel.gui.server.http.HttpApplicationTreeNode$1;
import com.dorbevel.gui.server.http.HttpApplicationTreeNode$2;
import com.dorbevel.gui.server.http.HttpApplicationTreeNode$3;
import com.dorbevel.gui.server.http.HttpApplicationTreeNode$4;
import com.dorbevel.naming.ContextContainer;
import com.dorbevel.naming.RemoteContext;

import java.awt.Toolkit;
import java.rmi.RemoteException;

import javax.naming.NamingException;
import javax.swing.JFrame;
import javax.swing.JPanel;
import javax.swing.JPopupMenu;
import javax.swing.event.TreeModelListener;
import javax.swing.tree.TreeNode;

/**
 * Tree node for a web application. Its directory contents come from the application's file context
 * reached remotely, and its actions go through the interactor.
 */
public class HttpApplicationTreeNode extends DirectoryNode implements Refreshable2,Typed {
	protected HttpApplicationInteractor interactor;
	protected String name;
	
	public JPopupMenu createPopupMenu(Object [] selectedNodes) {
		JPopupMenu menu=new JPopupMenu(toString());
		
		// Menu order is Start, Stop, separator, Configure, Reassemble, then Remove. Each action is
		// given this node.
		HttpApplicationTreeNode$1 startAction=new HttpApplicationTreeNode$1(this,"Start");
		HttpApplicationTreeNode$2 stopAction=new HttpApplicationTreeNode$2(this,"Stop");
		HttpApplicationTreeNode$3 configureAction=new HttpApplicationTreeNode$3(this,"Configure");
		HttpApplicationTreeNode$4 assembleAction=new HttpApplicationTreeNode$4(this,"Reassemble");

		menu.add(startAction);
		menu.add(stopAction);
		menu.addSeparator();
		menu.add(configureAction);
		menu.add(assembleAction);

		menu.add(UiUtil.createMenuItem(DetailTreePanel.iconSet.getIcon("remove"),new RemoveAction("Remove",this)));
		return menu;
	}
	
	public String toString() {
		return name;
	}
	
	public HttpApplicationTreeNode(TreeModelListener treeModelListener,TreeNode parent,String name,HttpApplicationInteractor interactor) throws NamingException,RemoteException {
		// The directory view is built from the interactor's remote file context, so construction
		// can fail with NamingException or RemoteException.
		super(treeModelListener,parent,new ContextContainer(new RemoteContext(interactor.getApplication().getFileContext())),null);
		this.name=name;
		this.interactor=interactor;
	}
	
	public void showFrame() {
		try {
			JFrame frame=new JFrame("HTTP properties");
			
			frame.setContentPane(createPanel());
		    frame.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getClassLoader().getResource("icons/webservice.gif")));
		    frame.pack();
		    // Size is the preferred size plus the frame insets on each side. For example,
		    // preferred 400x300 with insets top 30, bottom 4, left 4 and right 4 gives 408x334.
		    frame.setSize((int)(frame.getPreferredSize().getWidth()+frame.getInsets().right+frame.getInsets().left),(int)(frame.getPreferredSize().getHeight()+frame.getInsets().top+frame.getInsets().bottom));
		    frame.show();
		    frame.setResizable(false);
		    frame.setVisible(true);
		}
		catch(RemoteException e) {
			e.printStackTrace();
		}
		catch(InstantiationException e) {
			e.printStackTrace();
		}
	}

	public String getType() {
		return "httpApplication";
	}
	
	/**
	 * Subclasses may override this to show a different panel in the properties frame.
	 */
	protected JPanel createPanel() throws RemoteException,InstantiationException {
		return new ServletsPanel(interactor);
	}
	
	public HttpApplicationInteractor getInteractor() {
		return interactor;
	}

	public void reset() {
		try {
			// Failures are shown in an error dialog owned by the component that contains this
			// node.
			interactor.reset();
		}
		catch(Exception e) {
			UiUtil.showError(e,UiUtil.findOwnerComponent(this));
		}
	}
	
	public void openAssembler() {
		try {
			new WebAppAssembler(null,name,new RemoteContext(interactor.getApplication().getFileContext())).setVisible(true);			
		} 
		catch(RemoteException e) {
			e.printStackTrace();
		}
	}
}
