/*
 * Maps each console tree node to the Swing component shown for it. createComponent tests the node
 * against a fixed sequence of instanceof checks, and the first match decides the view, so a
 * subtype is handled by whichever check comes first. Six kinds of panel are kept in panelCache
 * under string keys and reconfigured for each node, so those views share one instance; the other
 * views are built fresh per call. Ancestor lookups use element classes loaded once through
 * loadClass and kept in static fields. Failures become an error text, an error dialog with an
 * empty panel, a label, or null.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.Assembler;
import com.dorbevel.gui.beans.BeanPanel;
import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.gui.server.ApplicationPanel;
import com.dorbevel.gui.server.ApplicationServerPanel;
import com.dorbevel.gui.server.ApplicationTreeNode;
import com.dorbevel.gui.server.ApplicationsPanel;
import com.dorbevel.gui.server.DataSourcePanel;
import com.dorbevel.gui.server.DataSourcesPanel;
import com.dorbevel.gui.server.Host;
import com.dorbevel.gui.server.HostTreeNode;
import com.dorbevel.gui.server.MailSessionPanel;
import com.dorbevel.gui.server.ResourcesPanel;
import com.dorbevel.gui.server.ServiceConsoleDocumentFrame;
import com.dorbevel.gui.server.ejb.EJBHomePanel;
import com.dorbevel.gui.server.ejb.EJBPackagePanel;
import com.dorbevel.gui.server.ejb.MessageDrivenBeanPanel;
import com.dorbevel.gui.server.http.HttpApplicationPanel;
import com.dorbevel.gui.server.http.HttpServerPanel;
import com.dorbevel.gui.server.http.HttpSessionsAdministrationPanel;
import com.dorbevel.gui.server.http.HttpSitePanel;
import com.dorbevel.gui.server.jms.JMSConnectionsPanel;
import com.dorbevel.gui.server.jms.JMSServerPanel;
import com.dorbevel.gui.server.jms.QueuePanel;
import com.dorbevel.gui.server.rmi.ClusterPanel;
import com.dorbevel.gui.server.rmi.RMIConnectionsPanel;
import com.dorbevel.gui.server.rmi.RMIServerPanel;
import com.dorbevel.gui.server.user.UserAdministrationPanel;
import com.dorbevel.server.DataSourceConfig;
import com.dorbevel.server.administration.ApplicationAdministrator;
import com.dorbevel.server.ejb.administration.MessageDrivenBeanAdministrator;

import java.beans.IntrospectionException;
import java.rmi.RemoteException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.Map;

import javax.ejb.EJBHome;
import javax.naming.NamingException;
import javax.sql.DataSource;
import javax.sql.XADataSource;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.tree.TreeNode;

/** Factory for creating node views
*/

public class NodeViewFactory implements ComponentFactory
{
	/** shared panels */
	private Map						panelCache;
	/**
	 * Owner for most error dialogs; the SessionsNode branch passes null instead.
	 */
	private JComponent				parentComponent;

	/**
	 * Returns null when no check matches, for String or byte[] bindings, and after a
	 * NamingException, so callers must cope with a null view.
	 */
	public JComponent createComponent(TreeNode onode)
	{
        if (onode instanceof HostListNode) {
            HostListNode lnode = (HostListNode)onode;
			// The frame is cast to ServiceConsoleDocumentFrame, and the host table it already
			// holds is returned each time rather than a new component.
			ServiceConsoleDocumentFrame frame = (ServiceConsoleDocumentFrame)lnode. getFrame();

			return frame.consolePanel.hostTable;
		}

		if (onode instanceof HostTreeNode) {
			HostTreeNode hnode = (HostTreeNode)onode;

			try {
				// The first HostTreeNode creates the panel and stores it; later host nodes get the
				// same instance, with showServer called on it using the new host's URL and
				// interactor.
				ApplicationServerPanel asp = (ApplicationServerPanel)panelCache.get("ApplicationServerPanel");
				if (asp==null) {
					asp = new ApplicationServerPanel();
					panelCache.put("ApplicationServerPanel",asp);
				}
				asp.showServer(hnode.getHost().getUrl(),hnode.getInteractor());
				return asp;
			}
			catch (RemoteException e) {
				// A connection failure is shown inside the view itself, as a scrollable text area
				// holding the message, instead of in a dialog.
				JTextArea lbl = new JTextArea("Unable to connect: "+e.getMessage());
				return new JScrollPane(lbl);
			}
		}
		
		if (onode instanceof ApplicationTreeNode)
		{
			try
			{
				ApplicationTreeNode app=(ApplicationTreeNode)onode;
				ApplicationPanel panel=(ApplicationPanel)panelCache.get("ApplicationPanel");
				if (panel==null)
				{
					panel=new ApplicationPanel();
					panelCache.put("ApplicationPanel",panel);
				}
				
				// The node's display string is passed as the application name to the shared panel.
				panel.setApplication(app.toString(),app.getInteractor());
				return panel;
			}
			catch (RemoteException e)
			{
				JTextArea lbl=new JTextArea("Unable to connect: "+e.getMessage());
				return new JScrollPane(lbl);
			}
			catch (InstantiationException e)
			{
				JTextArea lbl=new JTextArea("Error loading application: "+e.getMessage());
				return new JScrollPane(lbl);
			}
		}
		
		if (onode instanceof ApplicationsTreeNode)
		{
			try
			{
				ApplicationsPanel panel=(ApplicationsPanel)panelCache.get("ApplicationsPanel");
				if (panel==null)
				{
					panel=new ApplicationsPanel();
					panelCache.put("ApplicationsPanel",panel);
				}
				panel.loadApplications(((ApplicationsTreeNode)onode).getInteractor());
				return panel;
			}
			catch (RemoteException e)
			{
				JTextArea lbl=new JTextArea("Unable to connect: "+e.getMessage());
				return new JScrollPane(lbl);
			}
		}

		if (onode instanceof InteractorNode)
		{
			// The cache keys differ in case across branches ("resourcesPanel" here,
			// "ApplicationPanel" above), so a cached panel needs the identical key in both get and
			// put.
			ResourcesPanel panel=(ResourcesPanel)panelCache.get("resourcesPanel");
			try
			{
				if (panel==null)
				{
					panel=new ResourcesPanel();
					panelCache.put("resourcesPanel",panel);
				}
				
				panel.setInteractor(((InteractorNode)onode).getInteractor());
				return panel;
			}			
			catch (RemoteException e)
			{
				JTextArea lbl=new JTextArea("Unable to connect: "+e.getMessage());
				return new JScrollPane(lbl);
			}
		}
		
		if (onode instanceof DataSourcesNode)
		{
			DataSourcesPanel panel=(DataSourcesPanel)panelCache.get("dataSourcesPanel");
			try
			{
				if (panel==null)
				{
					panel=new DataSourcesPanel();
					panelCache.put("dataSourcesPanel",panel);
				}
				
				panel.setInteractor(((DataSourcesNode)onode).getInteractor());
				return panel;
			}			
			catch (RemoteException e)
			{
				JTextArea lbl=new JTextArea("Unable to connect: "+e.getMessage());
				return new JScrollPane(lbl);
			}
		}
		
		if (onode instanceof MailSessionNode)
		{
			try
			{
				// The ancestor class is resolved on first use by loadClass, which returns the
				// element type of the array name, and stays in the static field for later calls.
				// When no ApplicationTreeNode is found, the session is shown with a null
				// interactor.
				ApplicationTreeNode app=(ApplicationTreeNode)ComponentUtils.findAncestor(onode,(applicationTreeNodeArrayClass!=null)?applicationTreeNodeArrayClass:(applicationTreeNodeArrayClass=loadClass("[Lcom.dorbevel.gui.server.ApplicationTreeNode;",false)));
				MailSessionPanel panel=(MailSessionPanel)panelCache.get("MailSessionPanel");
				
				if (panel==null)
				{
					panel=new MailSessionPanel(false);
					panelCache.put("MailSessionPanel",panel);
				}
				
				panel.setSession(((MailSessionNode)onode).getMailSession(),(app==null)?null:app.getInteractor());
				return panel;
			}
			catch (RemoteException e)
			{
				JTextArea lbl=new JTextArea("Unable to connect: "+e.getMessage());
				return new JScrollPane(lbl);
			}
			catch (InstantiationException e)
			{
				JTextArea lbl=new JTextArea("Error loading application: "+e.getMessage());
				return new JScrollPane(lbl);
			}
		}
		
		if (onode instanceof DataSourceNode)
		{
			try {
				ApplicationTreeNode app = (ApplicationTreeNode)ComponentUtils. findAncestor(onode,(applicationTreeNodeArrayClass != null) ? applicationTreeNodeArrayClass : (applicationTreeNodeArrayClass = loadClass("[Lcom.dorbevel.gui.server.ApplicationTreeNode;",false)));
				// Not cached: each selection builds a new DataSourcePanel, with a null interactor
				// when there is no enclosing application.
				return new DataSourcePanel(((DataSourceNode)onode).getDataSourceConfig(),(app == null) ? null : app.getInteractor(),false);
			} catch (RemoteException e) {
				JTextArea lbl = new JTextArea("Unable to connect: " + e. getMessage());
				return new JScrollPane(lbl);
			} catch (InstantiationException e) {
				JTextArea lbl = new JTextArea("Error loading application: " + e. getMessage());
				return new JScrollPane(lbl);
			}
		}
		
		if (onode instanceof SessionsNode)
		{
			try
			{
				return new HttpSessionsAdministrationPanel(((SessionsNode)onode).getInteractor());
			}
			catch (RemoteException e)
			{
				// This branch gives its dialog a null owner rather than parentComponent, then
				// shows an empty panel.
				JOptionPane.showMessageDialog(null,e.getMessage(),"Communication Error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			}
		}
		
		if (onode instanceof HttpSiteNode) {
			try {
				return new HttpSitePanel(((HttpSiteNode)onode). getInteractor(),onode.toString());
			} catch (RemoteException e) {
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			}
		}
		
		if (onode instanceof ResourceNode)
		{
			try
			{
				return new UserAdministrationPanel(((ResourceNode)onode).getInteractor());
			}
			catch (RemoteException e)
			{
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			}
			catch (UnsupportedOperationException e)
			{
				// An UnsupportedOperationException from the panel constructor is shown as a plain
				// label with its message instead of in a dialog.
				return new JLabel(e.getMessage());
			}
		}

		if (onode instanceof EjbNode) {
			try {
				EjbNode ejb=(EjbNode)onode;
				Object home=null;
				ApplicationAdministrator administrator = null;
				// Message-driven beans return here, before any ancestor or naming lookup, and
				// their panel gets only the name and the administrator; this works only because
				// the check sits inside the EjbNode branch.
				if (ejb instanceof MessageDrivenBeanNode) {
					return new MessageDrivenBeanPanel(ejb.toString(),(MessageDrivenBeanAdministrator)((MessageDrivenBeanNode)ejb).getAdministrator());
				}
				ApplicationTreeNode app=(ApplicationTreeNode)ComponentUtils. findAncestor(onode,(applicationTreeNodeArrayClass != null) ? applicationTreeNodeArrayClass : (applicationTreeNodeArrayClass = loadClass("[Lcom.dorbevel.gui.server.ApplicationTreeNode;",false)));

				// The home is looked up only through an enclosing application's context. Under a
				// host alone, home stays null and the panel gets a null home with the host's
				// default application administrator.
				if (app != null) {
					home = app.getContext().lookup(ejb.getAdministrator().getLocation());
					administrator = app.getInteractor().getAdministrator();
				}
       			else {
       				// If there is no HostTreeNode ancestor either, the panel receives both a null
       				// home and a null administrator.
       				HostTreeNode host = (HostTreeNode)ComponentUtils. findAncestor(onode,(hostTreeNodeArrayClass != null) ? hostTreeNodeArrayClass : (hostTreeNodeArrayClass = loadClass("[Lcom.dorbevel.gui.server.HostTreeNode;",false)));

					if (host != null) {
						administrator = host.getInteractor().getAdministrator().getDefaultApplication();
					}
				}
				
				return new EJBHomePanel((EJBHome)home,administrator);
			} catch (RemoteException e) {
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication Error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			} catch (InstantiationException e) {
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Error loading application",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			} catch (NamingException e) {
				// A naming failure uses the exception's class name as the dialog title and returns
				// null, not an empty panel.
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),e.getClass().getName(),JOptionPane.ERROR_MESSAGE);
				return null;
			} catch (SecurityException e) {
				// A lookup refused with SecurityException yields a label rather than a dialog.
				return new JLabel("Not allowed to do lookup: "+e.getMessage());
			}
		}
		
		if (onode instanceof InteractorTreeNode)
		{
			try
			{
				return new QueuePanel(((InteractorTreeNode)onode).getInteractor(),onode.toString());
			}
			catch (RemoteException e)
			{
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			}
		}
		
		if (onode instanceof HttpServerNode) {
			try {
				HttpServerNode node = (HttpServerNode)onode;
				return new HttpServerPanel(node.getInteractor());
			} catch (RemoteException e) {
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			}
		}
		
		if (onode instanceof JmsServerNode) {
			try {
				JmsServerNode node = (JmsServerNode)onode;
				return new JMSServerPanel(node.getInteractor());
			} catch (RemoteException e) {
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			}
		}

		// Directory nodes are excluded here. The parent must be a ContextDirectoryNode, because it
		// is cast to one, and the binding is looked up by this node's display name.
		if (onode instanceof ContextNode && !(onode instanceof ContextDirectoryNode)) {
			try {
				ContextNode node = (ContextNode)onode;
				ContextDirectoryNode directory = (ContextDirectoryNode)node. getParent();
				Object bound = directory.getContainer().lookupBinding(node.toString());

				if (bound != null) {
					// A byte array is turned into a String with the platform default charset, so
					// it then takes the String path below and produces no view (null).
					if (bound instanceof byte[]) {
						bound = new String((byte[])bound);
					}

					if (bound instanceof String) {
						return null;
					}

					try {
						// EJB homes get the same administrator choice as the EjbNode branch: the
						// enclosing application's administrator, or else the host's default
						// application's.
						if (bound instanceof EJBHome) {
							try {
								ApplicationAdministrator administrator = null;
								ApplicationTreeNode app = (ApplicationTreeNode)ComponentUtils. findAncestor(onode,(applicationTreeNodeArrayClass != null) ? applicationTreeNodeArrayClass : (applicationTreeNodeArrayClass = loadClass("[Lcom.dorbevel.gui.server.ApplicationTreeNode;",false)));
								if (app != null) {
									administrator = app.getInteractor(). getAdministrator();
								} else {
									HostTreeNode host = (HostTreeNode)ComponentUtils. findAncestor(onode, (hostTreeNodeArrayClass != null) ? hostTreeNodeArrayClass : (hostTreeNodeArrayClass = loadClass("[Lcom.dorbevel.gui.server.HostTreeNode;",false)));

									if (host != null) {
										administrator = host.getInteractor(). getAdministrator().getDefaultApplication();
									}
								}

								return new EJBHomePanel((EJBHome)bound,administrator);
							} catch (RemoteException e) {
								JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication Error",JOptionPane.ERROR_MESSAGE);
								return new JPanel();
							} catch (InstantiationException e) {
								JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Error loading application",JOptionPane.ERROR_MESSAGE);
								return new JPanel();
							}
						}
        
        
       					// Data sources are matched to their configuration by location: the node's
       					// path is compared with each DataSourceConfig location of the chosen
       					// interactor, and a path equal to one config's getLocation() opens that
       					// config's panel.
       					if ((bound instanceof DataSource) || (bound instanceof XADataSource)) {
       						try {
       							String location = ((ContextNode)onode). getPath();
       						
								ApplicationTreeNode app = (ApplicationTreeNode)ComponentUtils. findAncestor(onode,(applicationTreeNodeArrayClass != null) ? applicationTreeNodeArrayClass : (applicationTreeNodeArrayClass = loadClass("[Lcom.dorbevel.gui.server.ApplicationTreeNode;",false)));
								ApplicationInteractor interactor = null;
								if (app != null) {
									interactor = app.getInteractor();
								} else {
									HostTreeNode host = (HostTreeNode)ComponentUtils. findAncestor(onode, (hostTreeNodeArrayClass != null) ? hostTreeNodeArrayClass : (hostTreeNodeArrayClass = loadClass("[Lcom.dorbevel.gui.server.HostTreeNode;",false)));

									if (host != null) {
										// With no enclosing application, the interactor is the
										// host's default application, fetched by name with an
										// InteractionHandler tied to parentComponent.
										interactor = host.getInteractor(). getApplication(host.getInteractor(). getDefaultApplicationName(),new InteractionHandler(parentComponent));
									}
								}
                            
       							Iterator iterator = interactor.getDataSources().iterator();
       						
       							while (iterator.hasNext()) {
       								DataSourceConfig config = (DataSourceConfig)iterator.next();
       							
       								if (config.getLocation().equals(location)) {
          								return new DataSourcePanel(config,interactor,false);
       								}
       							}
							} catch (RemoteException e) {
								JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication Error",JOptionPane.ERROR_MESSAGE);
								return new JPanel();
							}
						}
        
						// Reached by any other bound object, and by a data source whose path
						// matched no configuration; an IntrospectionException from BeanPanel
						// yields an empty panel.
						return new BeanPanel(bound);
					} catch (IntrospectionException e) {
						return new JPanel();
					} catch (InstantiationException e) {
						JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Error loading application",JOptionPane.ERROR_MESSAGE);
						return new JPanel();
					}
				}
				// A name with no binding (null) gets an empty panel.
				return new JPanel();
			} catch (NamingException e) {
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),e.getClass().getName(),JOptionPane.ERROR_MESSAGE);
				return null;
			} catch (SecurityException e) {
				return new JLabel("Not allowed to do lookup: "+e.getMessage());
			}
		}

		if (onode instanceof RmiServerNode) {
			try {
				RmiServerNode node = (RmiServerNode)onode;
				return new RMIServerPanel(node.getInteractor());
			} catch (RemoteException e) {
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication Error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			}
		}

		if (onode instanceof RmiConnectionsNode) {
			try {
				RmiConnectionsNode node = (RmiConnectionsNode)onode;
				return new RMIConnectionsPanel(node.getInteractor());
			} catch (RemoteException e) {
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication Error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			}
		}

		if (onode instanceof RmiClusterNode) {
			try {
				RmiClusterNode node = (RmiClusterNode)onode;
				// Walks parents up to the nearest HostTreeNode; if none is found, host stays null
				// and ClusterPanel receives null.
				TreeNode p = onode;
				Host host = null;

				while (p != null) {
					if (p instanceof HostTreeNode) {
						host = ((HostTreeNode)p). getHost();
						break;
					}

					p = p. getParent();
				}

				return new ClusterPanel(node.getInteractor(), Assembler. getFrameOfNode(onode),host);
			} catch (RemoteException e) {
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication Error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			}
		}

		if (onode instanceof JmsServerHolder) {
			try {
				JmsServerHolder node = (JmsServerHolder)onode;
				return new JMSConnectionsPanel(node.getInteractor());
			} catch (RemoteException e) {
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication Error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			}
		}

		if (onode instanceof HttpApplicationTreeNode) {
			try {
				HttpApplicationTreeNode node = (HttpApplicationTreeNode)onode;
				return new HttpApplicationPanel(node.getInteractor());
			} catch (RemoteException e) {
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication Error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			}
		}

		if (onode instanceof EJBPackageNode) {
			try {
				EJBPackageNode node = (EJBPackageNode)onode;
				return new EJBPackagePanel(node.getInteractor());
			} catch (RemoteException e) {
				JOptionPane.showMessageDialog(parentComponent,e.getMessage(),"Communication Error",JOptionPane.ERROR_MESSAGE);
				return new JPanel();
			}
		}
		
		// No branch matched, so the caller receives null.
		return null;
	}

    /**
     * Hold what loadClass returns for false, the element class named inside the array descriptor.
     * Each is null until the first lookup that needs it, then reused by every instance because the
     * fields are static.
     */
    static Class applicationTreeNodeArrayClass;
    static Class hostTreeNodeArrayClass;

    /**
     * Resolves fqn with Class.forName. With bArray false, the name must denote an array, and the
     * element class is returned: "[Lcom.dorbevel.gui.server.HostTreeNode;" yields HostTreeNode,
     * while a non-array name yields null. A missing class is rethrown as NoClassDefFoundError.
     */
    static Class loadClass(String fqn,boolean bArray) {
        try {
            Class c = Class. forName(fqn);

            if (!bArray) {
                c = c. getComponentType();
			}

            return c;
        } catch (ClassNotFoundException ex) {
            String msg = ex. getMessage();

            // Rethrowing as an unchecked Error lets loadClass be called inside createComponent's
            // expressions without a checked ClassNotFoundException catch.
            throw new NoClassDefFoundError(msg);
		}
    }

	public NodeViewFactory(JComponent parent)
	{
		parentComponent=parent;
		// The cache starts empty, so each shared panel is built on its first request.
		panelCache=new HashMap();
	}

}
