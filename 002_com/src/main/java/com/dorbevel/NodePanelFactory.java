/*
 * Maps each node of the server administration tree to the Swing component that edits or shows it.
 * createEditor tests the node against a fixed sequence of node types, and the first match decides
 * the panel. Several kinds reuse one panel instance kept in a per-factory cache and refill it for
 * the new node, while the rest build a fresh panel each time. Remote, naming and loading failures
 * become either an error text or label in place of the panel, or an error dialog plus an empty
 * panel. Nodes that match no branch, and some lookup results, yield null.
 */
package com.dorbevel;

import com.dorbevel.gui.server.ApplicationInteractor;
import com.dorbevel.gui.server.ApplicationTreeNode;
import com.dorbevel.gui.server.HostTreeNode;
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

public class NodePanelFactory
  implements NodeEditorFactory
{
  /**
   * Parent for most of the error dialogs shown by createEditor.
   */
  private JComponent parentComponent;
  /**
   * Maps a string key to a shared panel instance; entries are added on first use and never
   * removed, so each cached kind is one panel reused for every node of that kind.
   */
  private Map panelCache;

  public NodePanelFactory(JComponent parentComponent)
  {
    this.parentComponent = parentComponent;
    panelCache = new HashMap();
  }

  /**
   * The order of the instanceof tests matters: a node that matches several types gets the panel of
   * the earliest branch. Returns null for unmatched nodes, for naming entries that hold strings or
   * bytes, and after a NamingException.
   */
  public JComponent createEditor(TreeNode treeNode)
  {
    if(treeNode instanceof HostsNode)
    {
      // Assumes the node's root is a ServerConfigFrame, and the cast fails otherwise; the frame's
      // existing tree panel component is returned rather than a new one.
      return ((ServerConfigFrame)((HostsNode)treeNode).getRootNode()).
        treePanel.component;
    }
    if(treeNode instanceof HostTreeNode)
    {
      try
      {
        // Cached panel pattern: fetch by key, create and store on first use, then load the current
        // node into it, so switching between hosts redraws the same component.
        ServerInfoPanel serverInfoPanel =
          (ServerInfoPanel)panelCache.get("ApplicationServerPanel");
        if(serverInfoPanel == null)
        {
          serverInfoPanel = new ServerInfoPanel();
          panelCache.put("ApplicationServerPanel", serverInfoPanel);
        }

        // The host node supplies both the connection URL and the interactor, and show reloads the
        // shared panel for this host.
        serverInfoPanel.show(((HostTreeNode)treeNode).getConnection().getUrl(),
                             ((HostTreeNode)treeNode).getInteractor());

        return serverInfoPanel;
      }
      catch(RemoteException e)
      {
        // On a connection failure the editor area shows the message as text instead of the panel;
        // a panel already stored in the cache stays there.
        return new JScrollPane(new JTextArea("Unable to connect: " +
                                             e.getMessage()));
      }
    }

    // Besides connection errors, this branch can fail with InstantiationException, which is
    // reported as a text message in the same way.
    if(treeNode instanceof ApplicationTreeNode)
    {
      try
      {
        ApplicationTreeNode appNode = (ApplicationTreeNode)treeNode;
        ApplicationInfoPanel panel = (ApplicationInfoPanel)
          panelCache.get("ApplicationPanel");

        if(panel == null)
        {
          panel = new ApplicationInfoPanel();
          panelCache.put("ApplicationPanel", panel);
        }

        // The node's toString text and its interactor refill the shared panel.
        panel.show(appNode.toString(), appNode.getApplicationInteractor());

        return panel;
      }
      catch(RemoteException e)
      {
        return new JScrollPane(new JTextArea("Unable to connect: " +
                                             e.getMessage()));
      }
      catch(InstantiationException e)
      {
        return new JScrollPane(new JTextArea("Error loading application: " +
                                             e.getMessage()));
      }
    }

    if(treeNode instanceof ApplicationsNode)
    {
      try
      {
        ApplicationDeploymentsPanel panel = (ApplicationDeploymentsPanel)
          panelCache.get("ApplicationsPanel");

        if(panel == null)
        {
          panel = new ApplicationDeploymentsPanel();
          panelCache.put("ApplicationsPanel", panel);
        }

        panel.setInteractor(((ApplicationsNode)treeNode).getInteractor());

        return(panel);
      }
      catch(RemoteException e)
      {
        return new JScrollPane(new JTextArea("Unable to connect: " +
                                             e.getMessage()));
      }
    }

    if(treeNode instanceof ResourcesTreeNode)
    {
      // Here the cache read sits outside the try, but the put still comes before setInteractor, so
      // a panel whose setInteractor fails stays cached and is refilled on the next selection.
      ApplicationResourcesPanel panel =
        (ApplicationResourcesPanel)panelCache.get("resourcesPanel");
      try
      {
        if(panel == null)
        {
          panel = new ApplicationResourcesPanel();
          panelCache.put("resourcesPanel", panel);
        }

        panel.setInteractor(((ResourcesTreeNode)treeNode).getInteractor());
      }
      catch(RemoteException e)
      {
        return new JScrollPane(new JTextArea("Unable to connect: " +
                                             e.getMessage()));
      }

      return(panel);
    }

    if(treeNode instanceof DataSourcesTreeNode)
    {
      DataSourcesPanel panel =
        (DataSourcesPanel)panelCache.get("dataSourcesPanel");
      try
      {
        if(panel == null)
        {
          panel = new DataSourcesPanel();
          panelCache.put("dataSourcesPanel", panel);
        }

        panel.setInteractor(((DataSourcesTreeNode)treeNode).getInteractor());
      }
      catch(RemoteException e)
      {
        return new JScrollPane(new JTextArea("Unable to connect: " +
                                             e.getMessage()));
      }

      return(panel);
    }

    if(treeNode instanceof MailSessionNode)
    {
      try
      {
        // The enclosing application node, if any, supplies the interactor; with no such ancestor
        // the panel receives a null interactor.
        ApplicationTreeNode appNode = (ApplicationTreeNode)
                                      UiUtil.findAncestor(treeNode,
                                      applicationTreeNodeClass != null
                                      ? applicationTreeNodeClass
                                      : (applicationTreeNodeClass = loadClass("com.dorbevel.gui.server.ApplicationTreeNode")));
        MailSessionPanel panel =
          (MailSessionPanel)panelCache.get("MailSessionPanel");

        if(panel == null)
        {
          panel = new MailSessionPanel(false);
          panelCache.put("MailSessionPanel", panel);
        }

        panel.showSession(((MailSessionNode)treeNode).getSessionInfo(),
                          appNode == null
                            ? null
                            : appNode.getApplicationInteractor());

        return(panel);
      }
      catch(RemoteException e)
      {
        return new JScrollPane(new JTextArea("Unable to connect: " +
                                             e.getMessage()));
      }
      catch(InstantiationException e)
      {
        return new JScrollPane(new JTextArea("Error loading application: " +
                                             e.getMessage()));
      }
    }

    if(treeNode instanceof DataSourceTreeNode)
    {
      try
      {
        ApplicationTreeNode appNode = (ApplicationTreeNode)
                                      UiUtil.findAncestor(treeNode,
                                      applicationTreeNodeClass != null
                                      ? applicationTreeNodeClass
                                      : (applicationTreeNodeClass = loadClass("com.dorbevel.gui.server.ApplicationTreeNode")));
        // Unlike the list panels above, a data source panel is built anew for each selection and
        // is never cached.
        DataSourcePanel panel = new DataSourcePanel(((DataSourceTreeNode)
          treeNode).getConfig(), appNode == null
                                   ? null
                                   : appNode.getApplicationInteractor(),
                                   false);

        return(panel);
      }
      catch(RemoteException e)
      {
        return new JScrollPane(new JTextArea("Unable to connect: " +
                                             e.getMessage()));
      }
      catch(InstantiationException e)
      {
        return new JScrollPane(new JTextArea("Error loading application: " +
                                             e.getMessage()));
      }
    }

    if(treeNode instanceof SessionsNode)
    {
      try
      {
        // A fresh sessions panel is built for each selection; on failure an error dialog is shown
        // and an empty panel takes its place.
        return(new HttpSessionsPanel(((SessionsNode)treeNode).getInteractor()));
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(null, e.getMessage(), "Communication Error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
    }
    if(treeNode instanceof HttpSiteNode)
    {
      try
      {
        return(new HttpSitePanel(((HttpSiteNode)treeNode).getSite(),
               treeNode.toString()));
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Communication error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
    }
    if(treeNode instanceof UsersTreeNode)
    {
      try
      {
        return(new UserManagementPanel(((UsersTreeNode)treeNode).
          getInteractor()));
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Communication error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
      catch(UnsupportedOperationException e)
      {
        // An UnsupportedOperationException from building the panel becomes a label with its
        // message rather than a dialog.
        return new JLabel(e.getMessage());
      }
    }
    if(treeNode instanceof BeanTreeNode)
    {
      try
      {
        BeanTreeNode beanNode = (BeanTreeNode)treeNode;
        Object home = null;

        // Default bean nodes are handled as message-driven beans: their administrator is cast to
        // MessageDrivenBeanAdministrator, so any other administrator type fails with
        // ClassCastException.
        if(beanNode instanceof DefaultBeanTreeNode)
        {
          return(new MessageDrivenBeanPanel(beanNode.toString(),
              (MessageDrivenBeanAdministrator)((DefaultBeanTreeNode)beanNode).
                getAdministrator()));
        }
        else
        {
          ApplicationTreeNode appNode = (ApplicationTreeNode)
                                        UiUtil.findAncestor(treeNode,
                                        applicationTreeNodeClass != null
                                        ? applicationTreeNodeClass
                                        : (applicationTreeNodeClass = loadClass("com.dorbevel.gui.server.ApplicationTreeNode")));
          // home and adm stay null when there is no application ancestor; under a host, only the
          // default application's administrator is found and the home is not looked up.
          ApplicationAdministrator adm = null;

          if(appNode != null)
          {
            // The bean's home is looked up in the application's naming context at the location its
            // administrator reports; a NamingException here shows a dialog and returns null, and a
            // SecurityException becomes a label.
            home = appNode.getApplicationContext().lookup(
              beanNode.getAdministrator().getLocation());

            adm = appNode.getApplicationInteractor().getAdministrator();
          }
          else
          {
            HostTreeNode hostNode = (HostTreeNode)UiUtil.findAncestor(
              treeNode,
              hostTreeNodeClass != null
                ? hostTreeNodeClass
                : (hostTreeNodeClass = loadClass("com.dorbevel.gui.server.HostTreeNode")));

            if(hostNode != null)
            {
              adm = hostNode.getInteractor().getAdministrator().getDefaultApplication();
            }
          }

          // EjbHomePanel may therefore receive a null home and a null administrator.
          return(new EjbHomePanel((EJBHome)home, adm));
        }
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Communication Error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
      catch(InstantiationException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Error loading application",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
      catch(NamingException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
        e.getClass().getName(), JOptionPane.ERROR_MESSAGE);
        return(null);
      }
      catch(SecurityException e)
      {
        return new JLabel("Not allowed to do lookup: " + e.getMessage());
      }
    }
    // Each of the following service nodes builds a fresh panel from the node's interactor and, on
    // a remote failure, shows a dialog and returns an empty panel.
    if(treeNode instanceof QueueTreeNode)
    {
      try
      {
        return(new QueuePanel(((QueueTreeNode)treeNode).getInteractor(),
                              treeNode.toString()));
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Communication error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
    }

    if(treeNode instanceof HttpServerNode)
    {
      try
      {
        return(new HttpServerPanel(((HttpServerNode)treeNode).getInteractor()));
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Communication error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
    }

    if(treeNode instanceof JmsTreeNode)
    {
      try
      {
        return(new JmsServerPanel2(((JmsTreeNode)treeNode).getInteractor()));
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Communication error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
    }

    // Holds the value bound in the parent context under this node's name.
    Object leaf;
    // Plain naming entries only; directory nodes are excluded here and fall through to the
    // remaining checks.
    if(treeNode instanceof NamingTreeNode
      && !(treeNode instanceof DirectoryNode))
    {
      try
      {
        NamingTreeNode namingNode = (NamingTreeNode)treeNode;

        // The parent must be a DirectoryNode, whose container is searched by this node's display
        // text.
        leaf = ((DirectoryNode)treeNode.getParent()).
          getContainer().lookup(namingNode.toString());

        if(leaf != null)
        {
          // Byte arrays are decoded with the platform default charset only to reach the String
          // check, so both raw bytes and strings end in a null editor.
          if(leaf instanceof byte[])
          {
            leaf = new String((byte[])leaf);
          }

          if(leaf instanceof String)
          {
            return null;
          }

          try
          {
            // Dispatches on the bound value: EJB homes get a home panel, data sources get a
            // configured data source panel when one matches, and any other object is shown through
            // its bean properties.
            if (leaf instanceof EJBHome)
            {
              try
              {
                ApplicationTreeNode appNode = (ApplicationTreeNode)
                                              UiUtil.findAncestor(
                                                treeNode,
                                                applicationTreeNodeClass != null
                                                ? applicationTreeNodeClass
                                                : (applicationTreeNodeClass = loadClass("com.dorbevel.gui.server.ApplicationTreeNode")));
                // The administrator comes from the application ancestor, or else from the host's
                // default application; it stays null when neither ancestor exists.
                ApplicationAdministrator adm = null;

                if(appNode != null)
                {
                  adm = appNode.getApplicationInteractor().getAdministrator();
                }
                else
                {
                  HostTreeNode hostNode = (HostTreeNode)UiUtil.findAncestor(
                    treeNode,
                    hostTreeNodeClass != null
                      ? hostTreeNodeClass
                      : (hostTreeNodeClass = loadClass("com.dorbevel.gui.server.HostTreeNode")));

                  if(hostNode != null)
                  {
                    adm = hostNode.getInteractor().getAdministrator().getDefaultApplication();
                  }
                }

                return(new EjbHomePanel((EJBHome)leaf, adm));

              }
              catch(RemoteException e)
              {
                JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
                  "Communication Error",
                  JOptionPane.ERROR_MESSAGE);

                return new JPanel();
              }
              catch(InstantiationException e)
              {
                JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
                  "Error loading application",
                  JOptionPane.ERROR_MESSAGE);

                return new JPanel();
              }
            }
            else if(!((leaf instanceof DataSource)
                      || (leaf instanceof XADataSource)))
            {
              return(new BeanPropertiesPanel(leaf));
            }
            else
            {
              try
              {
                // path is this entry's full naming path, which is compared below with each
                // configured data source's location.
                String path = ((NamingTreeNode)namingNode).getPath();

                ApplicationTreeNode appNode = (ApplicationTreeNode)
                                              UiUtil.findAncestor(
                                                treeNode,
                                                applicationTreeNodeClass != null
                                                ? applicationTreeNodeClass
                                                : (applicationTreeNodeClass = loadClass("com.dorbevel.gui.server.ApplicationTreeNode")));
                // Both ancestor lookups mirror the EJB case, except that the host path asks the
                // host for the default application's interactor and passes a dialog-based error
                // handler; interactor must end non-null because it is used unconditionally below.
                ApplicationInteractor interactor = null;

                if(appNode != null)
                {
                  interactor = appNode.getApplicationInteractor();
                }
                else
                {
                  HostTreeNode hostNode = (HostTreeNode)UiUtil.findAncestor(
                    treeNode,
                    hostTreeNodeClass != null
                      ? hostTreeNodeClass
                      : (hostTreeNodeClass = loadClass("com.dorbevel.gui.server.HostTreeNode")));

                  if(hostNode != null)
                  {
                    interactor = hostNode.getInteractor().getApplicationInteractor(
                      hostNode.getInteractor().getDefaultApplicationName(),
                      new DialogErrorHandler(parentComponent));
                  }
                }

                // Show the configured data source bound at this location, if any
                Iterator it = interactor.getDataSources().iterator();
                // Example: for path jdbc/orders, a DataSourceConfig whose location equals
                // jdbc/orders exactly yields its DataSourcePanel, and the first such match wins.
                while(it.hasNext())
                {
                  DataSourceConfig dsc = (DataSourceConfig)it.next();
                  if(dsc.getLocation().equals(path))
                  {
                    return(new DataSourcePanel(dsc, interactor, false));
                  }
                }

                // No configured data source matched path, so the bound data source is shown
                // through its bean properties instead.
                return(new BeanPropertiesPanel(leaf));
              }
              catch(RemoteException e)
              {
                JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
                  "Communication Error",
                  JOptionPane.ERROR_MESSAGE);

                return new JPanel();
              }
            }
          }
          catch(IntrospectionException e)
          {
            // A failed bean introspection yields an empty panel with no dialog.
            return new JPanel();
          }
          catch(InstantiationException e)
          {
            JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
              "Error loading application",
              JOptionPane.ERROR_MESSAGE);

            return new JPanel();
          }
        }

        // A null binding shows an empty panel.
        return new JPanel();
      }
      catch(NamingException e)
      {
        // Naming errors return null after the dialog, so the caller receives no editor at all.
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
        e.getClass().getName(), JOptionPane.ERROR_MESSAGE);
        return(null);
      }
      catch(SecurityException e)
      {
        return new JLabel("Not allowed to do lookup: " + e.getMessage());
      }
    }
    if(treeNode instanceof RmiTreeNode)
    {
      try
      {
        return(new RmiServerPanel(((RmiTreeNode)treeNode).getInteractor()));
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Communication Error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
    }
    if(treeNode instanceof ConnectionsTreeNode)
    {
      try
      {
        return(new RmiNodesPanel(
          ((ConnectionsTreeNode)treeNode).getInteractor()));
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Communication Error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
    }
    if(treeNode instanceof ClusterTreeNode)
    {
      try
      {
        ServerConnection conn = null;

        // Walks up the parents to the nearest HostTreeNode to get its connection; conn stays null
        // when there is none, and the null is passed on.
        for(TreeNode node = treeNode; node != null; node = node.getParent())
        {
          if(node instanceof HostTreeNode)
          {
            conn = ((HostTreeNode)node).getConnection();
            break;
          }
        }

        return(new ClusterPeersPanel(
          ((ClusterTreeNode)treeNode).getInteractor(),
          AppFrame.findFrame(treeNode), conn));
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Communication Error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
    }
    // The node is tested against the JmsServerPanel type and cast to it to obtain the interactor
    // for a JmsConnectionPanel.
    if(treeNode instanceof JmsServerPanel)
    {
      try
      {
        return(new JmsConnectionPanel(
          ((JmsServerPanel)treeNode).getInteractor()));
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Communication Error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
    }

    if(treeNode instanceof HttpApplicationTreeNode)
    {
      try
      {
        return(new HttpApplicationPanel(
          ((HttpApplicationTreeNode)treeNode).getInteractor()));
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Communication Error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
    }

    if(treeNode instanceof EjbJarTreeNode)
    {
      try
      {
        return(new EjbPackagePanel(
               ((EjbJarTreeNode)treeNode).getInteractor()));
      }
      catch(RemoteException e)
      {
        JOptionPane.showMessageDialog(parentComponent, e.getMessage(),
          "Communication Error",
          JOptionPane.ERROR_MESSAGE);

        return new JPanel();
      }
    }

    // Any node type not matched above has no editor.
    return(null);
  }

  /**
   * Lazily filled Class objects for the ancestor searches, shared across all factory instances.
   */
  private static Class applicationTreeNodeClass;
  private static Class hostTreeNodeClass;

  /**
   * Loads a class by name; a missing class becomes NoClassDefFoundError, an unchecked error, so
   * createEditor needs no throws clause for it.
   */
  private static Class loadClass(String name)
  {
    try
    {
      return Class.forName(name);
    }
    catch(ClassNotFoundException e)
    {
      throw new NoClassDefFoundError(e.getMessage());
    }
  }
}
