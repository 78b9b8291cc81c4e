/*
 * Directory tree node for an HTTP application. Its contents come from the application's remote
 * file context, obtained through the interactor at construction. The popup menu offers start,
 * stop, configure and reassemble actions plus removal. The node can also open a properties frame
 * around a servlets panel, open an assembler window on the same file context, and pass reset on to
 * the interactor.
 */
package com.dorbevel;

import com.dorbevel.client.webappassembler.WebAppAssembler;
import com.dorbevel.gui.RemoveAction;
import com.dorbevel.gui.server.http.HttpApplicationInteractor;
import com.dorbevel.gui.server.http.StartHttpApplicationAction;
import com.dorbevel.gui.server.http.StopHttpApplicationAction;
import com.dorbevel.gui.server.http.ConfigureHttpApplicationAction;
import com.dorbevel.gui.server.http.ReassembleHttpApplicationAction;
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

public class HttpApplicationTreeNode extends DirectoryNode implements Refreshable2,Typed {
	protected HttpApplicationInteractor interactor;
	protected String name;
	
	public JPopupMenu createPopupMenu(Object [] selectedNodes) {
		JPopupMenu menu=new JPopupMenu(toString());
		
		StartHttpApplicationAction startAction=new StartHttpApplicationAction(this,"Start");
		StopHttpApplicationAction stopAction=new StopHttpApplicationAction(this,"Stop");
		ConfigureHttpApplicationAction configureAction=new ConfigureHttpApplicationAction(this,"Configure");
		ReassembleHttpApplicationAction assembleAction=new ReassembleHttpApplicationAction(this,"Reassemble");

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
	
	/**
	 * The superclass call uses the interactor parameter before the fields are set, so a naming or
	 * remote failure while getting the file context stops construction.
	 */
	public HttpApplicationTreeNode(TreeModelListener treeModelListener,TreeNode parent,String name,HttpApplicationInteractor interactor) throws NamingException,RemoteException {
		super(treeModelListener,parent,new ContextContainer(new RemoteContext(interactor.getApplication().getFileContext())),null);
		this.name=name;
		this.interactor=interactor;
	}
	
	/**
	 * After pack, the frame is sized to its preferred size plus the window insets. A remote or
	 * instantiation failure while building the panel is only printed, and no frame is shown.
	 */
	public void showFrame() {
		try {
			JFrame frame=new JFrame("HTTP properties");
			
			frame.setContentPane(createPanel());
		    frame.setIconImage(Toolkit.getDefaultToolkit().getImage(this.getClass().getClassLoader().getResource("icons/webservice.gif")));
		    frame.pack();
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
	 * Supplies the content pane for showFrame. A subclass overriding it changes what the frame
	 * shows.
	 */
	protected JPanel createPanel() throws RemoteException,InstantiationException {
		return new ServletsPanel(interactor);
	}
	
	public HttpApplicationInteractor getInteractor() {
		return interactor;
	}

	/**
	 * Errors are reported in a dialog owned by the component found for this node, not passed to
	 * the caller.
	 */
	public void reset() {
		try {
			interactor.reset();
		}
		catch(Exception e) {
			UiUtil.showError(e,UiUtil.findOwnerComponent(this));
		}
	}
	
	/**
	 * Opens the assembler with null as the first argument, the node's name, and a new remote
	 * context on the application's file context. A remote failure is only printed.
	 */
	public void openAssembler() {
		try {
			new WebAppAssembler(null,name,new RemoteContext(interactor.getApplication().getFileContext())).setVisible(true);			
		} 
		catch(RemoteException e) {
			e.printStackTrace();
		}
	}
}
