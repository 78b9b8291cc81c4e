/*
 * Shows a deployment-descriptor tree on the left of a horizontal split pane and an editor for the
 * selected node on the right. A tree selection records the node in selectedTreeObject and queues a
 * NodeViewLoader, which receives this panel and the node, on the Swing event queue. createPanelFor
 * covers the web, tag-library, reference, security and naming nodes, and createEditorPanel covers
 * the EJB and connector nodes. Each picks a component by testing the node's type. Some of those
 * components are built fresh on each call, while others are kept in panelCache and re-bound to the
 * new node's data. showComponent puts the chosen component on the right, and layoutSplitPane must
 * be called once after construction to add the split pane and install the shared icon renderer.
 */
package com.dorbevel.client.assembler;

import com.dorbevel.SecurityRoleHolder;
import com.dorbevel.ContextDirectoryNode;
import com.dorbevel.ConnectorArchiveNode;
import com.dorbevel.EJBJarNode;
import com.dorbevel.BeansListNode;
import com.dorbevel.MethodNode;
import com.dorbevel.EntityFieldNode;
import com.dorbevel.SystemProperties;
import com.dorbevel.TagTreeNode;
import com.dorbevel.TagLibraryNode;
import com.dorbevel.BeanNode;
import com.dorbevel.MessageDrivenBeanNode2;
import com.dorbevel.EntityBeanNode;
import com.dorbevel.NodeViewLoader;
import com.dorbevel.ComponentFactory;
import com.dorbevel.DependentsNode;
import com.dorbevel.RelationsNode;
import com.dorbevel.SecurityRolesNode;
import com.dorbevel.ClientJarsNode;
import com.dorbevel.ContainerTransactionsNode;
import com.dorbevel.MethodPermissionsNode;
import com.dorbevel.WebAppTreeNode;
import com.dorbevel.ApplicationClientNode;
import com.dorbevel.EnvironmentEntryGroupNode;
import com.dorbevel.ResourceReferenceGroupNode;
import com.dorbevel.EJBReferenceListNode;
import com.dorbevel.ErrorPageNode;
import com.dorbevel.ErrorPagesNode;
import com.dorbevel.ServletGroupNode;
import com.dorbevel.ServletConfigNode;
import com.dorbevel.ContextNode;
import com.dorbevel.MethodPermissionNode;
import com.dorbevel.TaglibNode;
import com.dorbevel.MimeMappingsNode;
import com.dorbevel.WelcomeFilesNode;
import com.dorbevel.SecurityRoleMappingsNode;
import com.dorbevel.FilterMappingsNode;
import com.dorbevel.ServletMappingsNode;
import com.dorbevel.TransactionNode;
import com.dorbevel.FiltersTreeNode;
import com.dorbevel.ResourceCollectionTreeNode;
import com.dorbevel.SecurityConstraintNode;
import com.dorbevel.SecurityConstraintsNode;
import com.dorbevel.DescriptorNode;
import com.dorbevel.TagLibrariesNode;
import com.dorbevel.FilterNode;
import com.dorbevel.SecurityRoleNode;
import com.dorbevel.DependentNode;
import com.dorbevel.RelationshipNode;
import com.dorbevel.ResourceAdapterNode;
import com.dorbevel.PopupMouseListener;
import com.dorbevel.client.clientassembler.ApplicationClientPanel;
import com.dorbevel.ConnectorInfoPanel;
import com.dorbevel.ResourceAdapterPanel;
import com.dorbevel.client.earassembler.EARPanel;
import com.dorbevel.client.earassembler.EARTreeNode;
import com.dorbevel.client.eardeployer.EARDeployer;
import com.dorbevel.client.ejbassembler.BeanMethodPanel;
import com.dorbevel.client.ejbassembler.BeansTableModel;
import com.dorbevel.client.ejbassembler.ContainerTransactionPanel;
import com.dorbevel.client.ejbassembler.ContainerTransactionTableModel;
import com.dorbevel.client.ejbassembler.DependentPanel;
import com.dorbevel.client.ejbassembler.DependentTableModel;
import com.dorbevel.client.ejbassembler.EJBJarPanel;
import com.dorbevel.client.ejbassembler.EntityBeanFieldPanel;
import com.dorbevel.client.ejbassembler.EntityBeanPanel;
import com.dorbevel.client.ejbassembler.LinkedJarsTableModel;
import com.dorbevel.client.ejbassembler.MessageDrivenBeanPanel;
import com.dorbevel.client.ejbassembler.MethodPermissionPanel;
import com.dorbevel.client.ejbassembler.MethodPermissionTableModel;
import com.dorbevel.client.ejbassembler.RelationPanel;
import com.dorbevel.client.ejbassembler.RelationTableModel;
import com.dorbevel.client.ejbassembler.SessionBeanPanel;
import com.dorbevel.client.taglibassembler.TagPanel;
import com.dorbevel.client.taglibassembler.TagTableModel;
import com.dorbevel.client.taglibassembler.TaglibPanel;
import com.dorbevel.client.taglibassembler.TagsPanel;
import com.dorbevel.client.webappassembler.ErrorPageTableModel;
import com.dorbevel.client.webappassembler.FilterComboBoxModel;
import com.dorbevel.client.webappassembler.FilterMappingTableModel;
import com.dorbevel.client.webappassembler.FilterPanel;
import com.dorbevel.client.webappassembler.FilterTableModel;
import com.dorbevel.client.webappassembler.ListenerTableModel;
import com.dorbevel.client.webappassembler.MimeMappingTableModel;
import com.dorbevel.client.webappassembler.ResourceCollectionPanel;
import com.dorbevel.client.webappassembler.SecurityConstraintPanel;
import com.dorbevel.client.webappassembler.SecurityConstraintTableModel;
import com.dorbevel.client.webappassembler.ServletComboBoxModel;
import com.dorbevel.client.webappassembler.ServletMappingTableModel;
import com.dorbevel.client.webappassembler.ServletPanel;
import com.dorbevel.client.webappassembler.ServletTableModel;
import com.dorbevel.client.webappassembler.TagLibTableModel;
import com.dorbevel.client.webappassembler.WebAppAuthorizationPanel;
import com.dorbevel.client.webappassembler.WebAppPanel;
import com.dorbevel.client.webappassembler.WelcomeFileTableModel;
import com.dorbevel.gui.DragTree;
import com.dorbevel.gui.JarPanel;
import com.dorbevel.gui.PropertiesTreeCellRenderer;
import com.dorbevel.gui.bytecode.ClassPanel;
import com.dorbevel.gui.naming.ContextListPanel;
import com.dorbevel.gui.naming.ContextTextViewPanel;
import com.dorbevel.naming.archive.MemoryArchiveContext;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import java.awt.BorderLayout;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.PrintStream;
import java.net.URL;
import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import javax.naming.NamingException;
import javax.swing.DefaultCellEditor;
import javax.swing.ImageIcon;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JSplitPane;
import javax.swing.JTable;
import javax.swing.JTree;
import javax.swing.SwingUtilities;
import javax.swing.event.TreeSelectionEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.table.TableColumn;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreeNode;

/**
 * Fields are declared at the end of the class. panelCache and selectedTreeObject are shared by the
 * two panel factories and by refresh.
 */
public class AssemblerPanel extends JPanel
       implements TreeSelectionListener
{
  /**
   * A resize weight of 0.4 gives the tree side 40% of any extra width when the split pane grows.
   */
  private static final void applySplitWeight(JSplitPane splitPane)
  {
    splitPane.setResizeWeight(0.4d);
  }

  /**
   * Called only from inside a try block that swallows every Throwable, so a failure here leaves
   * the default autoscroll setting.
   */
  private static final void disableAutoscroll(JSplitPane splitPane)
  {
    splitPane.setAutoscrolls(false);
  }

  /**
   * Built once, when the class is initialised. It is null when the icon properties could not be
   * read, and layoutSplitPane checks for that before installing it.
   */
  public static PropertiesTreeCellRenderer iconRenderer = loadIconRenderer();

  /**
   * Builds the tree and the split pane but does not add the split pane to this panel;
   * layoutSplitPane does that. The deployment flag is fixed here and passed on to most of the
   * editors created later.
   */
  public AssemblerPanel(boolean deployment)
  {
    super();

    this.deployment = deployment;

    setLayout(new BorderLayout());

    tree = new DragTree();
    // The listener is registered before any node can be selected, so the first selection already
    // reaches valueChanged.
    tree.addTreeSelectionListener(this);

    // The empty JPanel holds the right side until showComponent replaces it.
    splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JPanel());


    // This is a proportional location, 0.4 of the split pane's width, unlike the pixel location
    // that showComponent saves and restores.
    splitPane.setDividerLocation(0.4);
    splitPane.setAlignmentX(0.4f);

    // Any Throwable is ignored so that the constructor still finishes with the split pane's
    // default settings.
    try
    {
      applySplitWeight(splitPane);
    }
    catch (Throwable ignore)
    {
    }

    try
    {
      disableAutoscroll(splitPane);
    }
    catch (Throwable ignore)
    {
    }



    // The listener object is not stored in a field; it is handed the tree and this panel when it
    // is created.
    new PopupMouseListener(tree,this);
  }

  /**
   * Reads the icon mapping and resolves image resources through the thread's context class loader.
   * On an IOException the stack trace goes to standard error and null is returned, so the tree
   * keeps its default renderer.
   */
  public static PropertiesTreeCellRenderer loadIconRenderer()
  {
    try
    {
      return new PropertiesTreeCellRenderer
      (
        loadIconProperties(),
        Thread.currentThread().getContextClassLoader()
      );
    }
    catch (IOException e)
    {
      System.err.println("Error, unable to load icons:");
      e.printStackTrace();
      return null;
    }
  }

  /**
   * Must run once after construction. A BorderLayout add with no constraint places the split pane
   * in the center.
   */
  protected void layoutSplitPane()
  {
    add(this.splitPane);

    if (iconRenderer != null)
    {
      tree.setCellRenderer(iconRenderer);
    }
  }

  /**
   * Chooses j2ee-icons.properties when the system property use.j2ee.icons is true, and
   * icons.properties otherwise, since the property defaults to false. The file is looked up
   * through the context class loader first and then through the EJB assembler's class loader. When
   * neither finds it, an empty Properties object is returned. An IOException from reading
   * propagates to the caller.
   */
  protected static Properties loadIconProperties()
      throws IOException
  {
    String propFile =
        SystemProperties.getBooleanProperty("use.j2ee.icons", false) ? "j2ee-icons.properties" : "icons.properties";
    URL url =
        Thread.currentThread().getContextClassLoader().getResource(propFile);


    // Fall back to the class loader of the EJB assembler
    if (url == null)
    {
      // The resolved class is cached in the static ejbAssemblerClass, so it is looked up only the
      // first time this fallback is needed.
      Class cc = ejbAssemblerClass;

      if (cc == null)
      {
        // The name is the JVM descriptor of an array of that class, and passing false makes
        // loadClassForName return the element class. If the class is absent, a
        // NoClassDefFoundError is raised here rather than an IOException.
        ejbAssemblerClass =
            cc =
                loadClassForName("[Lcom.dorbevel.client.ejbassembler.EJBAssembler;", false);
      }

      url = cc.getClassLoader().getResource(propFile);
    }

    // Missing in both class loaders: the empty properties still let a renderer be built.
    if (url == null)
      return new Properties();

    Properties result = new Properties();
    InputStream in = url.openStream();

    // The stream is closed in the finally block even when load throws, and the exception still
    // propagates.
    try
    {
      result.load(in);
    }
    finally
    {
      in.close();
    }

    return result;
  }

  /**
   * The last component of the event's path is the tree node that was selected.
   */
  public void valueChanged(TreeSelectionEvent e)
  {
    selectTreeObject(e.getPath().getLastPathComponent());
  }

  /**
   * An identity check skips reselecting the node already shown, so unchanged selections build
   * nothing. invokeLater runs the view loading after the current event has been handled. refresh
   * clears selectedTreeObject to get past this check.
   */
  protected void selectTreeObject(Object o)
  {
    if (o == selectedTreeObject)
      return;

    selectedTreeObject = o;

    SwingUtilities.invokeLater(new NodeViewLoader(this, o));
  }

  /**
   * Tests the node's type in a fixed order, and the first match wins. Unknown node types give
   * null. Cached panels are stored under string keys and re-bound through a setter on each call,
   * so the same instance comes back for every node of that kind. Table views and most detail
   * panels are built fresh each time.
   */
  public JComponent createPanelFor(Object o)
  {
    // The cache is created lazily and is shared with createEditorPanel, which does the same check.
    if (panelCache == null)
    {
      panelCache = new HashMap();
    }

    if (o instanceof TaglibNode)
    {
      return new TaglibPanel(((TaglibNode) o).getTaglibArchive(), deployment);
    }

    if (o instanceof TagLibraryNode)
    {
      return new TagsPanel(((TagLibraryNode) o).getTagLibraryArchive(), deployment);
    }

    if (o instanceof ApplicationClientNode)
    {
      return new ApplicationClientPanel(((ApplicationClientNode) o).getArchive(), ((ApplicationClientNode) o).getOwner(), deployment);
    }

    if (o instanceof ServletMappingsNode)
    {
      ServletMappingsNode n = (ServletMappingsNode) o;
      JTable table = new JTable(new ServletMappingTableModel(n.getDescriptor(), deployment));
      // Column 1 is edited with a combo box over the descriptor's servlets. The filter-mapping
      // view builds the same model with true instead of false.
      table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox(new ServletComboBoxModel(n.getDescriptor(), false))));
      return new JScrollPane(table);
    }

    if (o instanceof FilterMappingsNode)
    {
      FilterMappingsNode n = (FilterMappingsNode) o;
      JTable table = new JTable(new FilterMappingTableModel(n.getDescriptor(), deployment));
      table.getColumnModel().getColumn(1).setCellEditor(new DefaultCellEditor(new JComboBox(new ServletComboBoxModel(n.getDescriptor(), true))));
      // Column 2 picks from the descriptor's filters, while column 1 again uses the servlet combo
      // model.
      table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox(new FilterComboBoxModel(n.getDescriptor()))));
      return new JScrollPane(table);
    }

    if (o instanceof MimeMappingsNode)
    {
      // Any Throwable while building this table is printed, and null is returned in place of a
      // view.
      try
      {
        MimeMappingsNode n = (MimeMappingsNode) o;
        JTable table = new JTable(new MimeMappingTableModel(n.getDescriptor(), deployment));
        return new JScrollPane(table);
      }
      catch (Throwable exc)
      {
        exc.printStackTrace();
        return null;
      }
    }

    if (o instanceof TagLibraryNode)
    {
      final TagLibraryNode n = (TagLibraryNode) o;
      return new JScrollPane(new JTable(new TagTableModel(n.getTagLibraryArchive(), deployment)));
    }

    if (o instanceof TagTreeNode)
    {
      final TagTreeNode n = (TagTreeNode) o;
      return new TagPanel(n.getTag(), deployment);
    }

    if (o instanceof ServletGroupNode)
    {
      ServletGroupNode n = (ServletGroupNode) o;
      // The node's isJsp flag is passed through to the servlet table model.
      return new JScrollPane(new JTable(new ServletTableModel(n.getDescriptor(), deployment, n.isJsp())));
    }

    if (o instanceof FiltersTreeNode)
    {
      FiltersTreeNode n = (FiltersTreeNode) o;
      return new JScrollPane(new JTable(new FilterTableModel(n.getDescriptor(), deployment)));
    }

    if (o instanceof ResourceCollectionTreeNode)
    {
      return new ResourceCollectionPanel(((ResourceCollectionTreeNode) o).getResourceCollection(), deployment);
    }

    if (o instanceof SecurityConstraintNode)
    {
      return new SecurityConstraintPanel(((SecurityConstraintNode) o).getConstraint(), deployment);
    }

    if (o instanceof SecurityConstraintsNode)
    {
      return new JScrollPane(new JTable(new SecurityConstraintTableModel(((SecurityConstraintsNode) o).getDescriptor(), deployment)));
    }

    if (o instanceof ErrorPageNode)
    {
      return new JScrollPane(ErrorPageTableModel.createErrorPageTable(((ErrorPageNode) o).getDescriptor(), deployment));
    }

    if (o instanceof DescriptorNode)
    {
      // Cached under the full class name. setArchive re-points the single instance at the selected
      // descriptor before it is returned.
      WebAppAuthorizationPanel panel = (WebAppAuthorizationPanel) panelCache.get("com.dorbevel.client.webappassembler.WebAppAuthorizationPanel");
      if (panel == null)
      {
        panel = new WebAppAuthorizationPanel(deployment);
        panelCache.put("com.dorbevel.client.webappassembler.WebAppAuthorizationPanel", panel);
      }
      panel.setArchive(((DescriptorNode) o).getDescriptor());
      return panel;
    }

    if (o instanceof TagLibrariesNode)
    {
      return new JScrollPane(new JTable(new TagLibTableModel(((TagLibrariesNode) o).getDescriptor(), deployment)));
    }

    if (o instanceof EARTreeNode)
    {
      EARTreeNode n = (EARTreeNode) o;
      // One EARPanel is reused; populate reloads it from the selected node's archive on every
      // selection.
      EARPanel panel = (EARPanel) panelCache.get("com.dorbevel.client.earassembler.EARPanel");

      if (panel == null)
      {
        panel = new EARPanel(deployment);
        panelCache.put("com.dorbevel.client.earassembler.EARPanel", panel);
      }

      panel.populate(n.getArchive());
      return panel;
    }

    if (o instanceof WebAppTreeNode)
    {
      WebAppTreeNode n = (WebAppTreeNode) o;
      // One WebAppPanel is reused, and loadArchive switches it to the selected descriptor.
      WebAppPanel panel = (WebAppPanel) panelCache.get("com.dorbevel.client.webappassembler.WebAppPanel");
      if (panel == null)
      {
        panel = new WebAppPanel(deployment);
        panelCache.put("com.dorbevel.client.webappassembler.WebAppPanel", panel);
      }
      panel.loadArchive(n.getDescriptor());
      return panel;
    }

    if (o instanceof ServletConfigNode)
    {
      ServletConfigNode n = (ServletConfigNode) o;
      return new ServletPanel(n.getServletDescriptor(), deployment);
    }

    if (o instanceof FilterNode)
    {
      FilterNode n = (FilterNode) o;
      return new FilterPanel(n.getFilter(), deployment);
    }

    if (o instanceof WelcomeFilesNode)
    {
      WelcomeFilesNode n = (WelcomeFilesNode) o;
      return new JScrollPane(new JTable(new WelcomeFileTableModel(n.getDescriptor(), deployment)));
    }

    if (o instanceof ErrorPagesNode)
    {
      ErrorPagesNode n = (ErrorPagesNode) o;
      return new JScrollPane(new JTable(new ListenerTableModel(n.getDescriptor(), deployment)));
    }

    if (o instanceof ResourceReferenceGroupNode)
    {
      final ResourceReferenceTableModel model = new ResourceReferenceTableModel(((ResourceReferenceGroupNode) o).getResources(), deployment);
      final JTable table = new JTable(model);
      // Column 2 uses the resource-class editor supplied by Assembler.
      table.getColumnModel().getColumn(2).setCellEditor(Assembler.createResourceClassEditor());
      return new JScrollPane(table);
    }

    if (o instanceof EJBReferenceListNode)
    {
      final EJBReferenceTableModel model = new EJBReferenceTableModel(((EJBReferenceListNode) o).getEjbReferences(), deployment);
      final JTable table = new JTable(model);
      // Column 4 is limited to the two fixed choices Session and Entity.
      table.getColumnModel().getColumn(4).setCellEditor(new DefaultCellEditor(new JComboBox(new String[]{"Session", "Entity"})));
      return new JScrollPane(table);
    }

    if (o instanceof EnvironmentEntryGroupNode)
    {
      final EnvironmentEntryTableModel model = new EnvironmentEntryTableModel(((EnvironmentEntryGroupNode) o).getEnvironment(), deployment);
      final EnvironmentEntryTable table = new EnvironmentEntryTable(model);
      // Column 1 uses the value-type editor supplied by Assembler.
      table.getColumnModel().getColumn(1).setCellEditor(Assembler.createValueTypeEditor());
      return new JScrollPane(table);
    }

    if (o instanceof SecurityRoleMappingsNode)
    {
      final SecurityRoleReferenceTableModel model = new SecurityRoleReferenceTableModel(((SecurityRoleMappingsNode) o).getRoles(), deployment);
      final JTable table = new JTable(model);
      // The role combo box is filled from getSecurityRoles.
      table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox(new SecurityRolesComboBoxModel(getSecurityRoles(), false))));
      return new JScrollPane(table);
    }

    if (o instanceof SecurityRolesNode)
    {
      // The whole scroll pane is cached under this key. On reuse, the model is reached through the
      // viewport's view, which must be the JTable built below, and only its container is swapped.
      JScrollPane scrollPane = (JScrollPane) panelCache.get("SecurityRolesTableModel");


      if (scrollPane != null)
      {
        ((SecurityRolesTableModel) ((JTable) scrollPane.getViewport().getView()).getModel()).setContainer(((SecurityRolesNode) o).getSecurityRoles());
      }
      else
      {
        SecurityRolesTableModel model = new SecurityRolesTableModel(((SecurityRolesNode) o).getSecurityRoles(), deployment);
        JTable table = new JTable(model);
        scrollPane = new JScrollPane(table);

        panelCache.put("SecurityRolesTableModel", scrollPane);
      }

      return scrollPane;
    }

    if (o instanceof SecurityRoleReferenceTreeNode)
    {
      // The cached panel is re-bound through bindRole, which receives both the role holder from
      // getSecurityRoles and the node's role.
      SecurityRoleReferencePanel panel = (SecurityRoleReferencePanel) panelCache.get("SecurityRoleReferencePanel");
      if (panel == null)
      {
        panel = new SecurityRoleReferencePanel(deployment);
        panelCache.put("SecurityRoleReferencePanel", panel);
      }

      panel.bindRole(getSecurityRoles(), ((SecurityRoleReferenceTreeNode) o).getSecurityRole());
      return panel;
    }

    if (o instanceof ResourceReferenceTreeNode)
    {
      ResourceReferencePanel panel = (ResourceReferencePanel) panelCache.get("ResourceReferencePanel");

      try
      {
        if (panel == null)
        {
          // The installation is looked up from the tree node only when the panel is first built,
          // so later nodes reuse that first installation.
          panel = new ResourceReferencePanel(deployment, EARDeployer.findInstallation((TreeNode) o));
          panelCache.put("ResourceReferencePanel", panel);
        }

        panel.setReference(((ResourceReferenceTreeNode) o).getReference());
        return panel;
      }
      catch (RemoteException rexc)
      {
        // After either dialog the method returns an empty JPanel rather than null, so the right
        // side is still replaced.
        JOptionPane.showMessageDialog(this, rexc.getMessage(), "Communication error", JOptionPane.ERROR_MESSAGE, null);
      }
      catch (InstantiationException iexc)
      {
        JOptionPane.showMessageDialog(this, iexc.getMessage(), "Configuration error", JOptionPane.ERROR_MESSAGE, null);
      }

      return new JPanel();

    }

    if (o instanceof EnvironmentEntryTreeNode)
    {
      // Cached per kind; setEntry switches the single panel to the selected entry.
      EnvironmentEntryPanel panel = (EnvironmentEntryPanel) panelCache.get("EnvironmentEntryPanel");
      if (panel == null)
      {
        panel = new EnvironmentEntryPanel(deployment);
        panelCache.put("EnvironmentEntryPanel", panel);
      }

      panel.setEntry(((EnvironmentEntryTreeNode) o).getEntry());
      return panel;
    }

    if (o instanceof EJBReferenceTreeNode)
    {
      // Cached per kind; setReference switches the single panel to the selected reference.
      EJBReferencePanel panel = (EJBReferencePanel) panelCache.get("EJBReferencePanel");
      if (panel == null)
      {
        panel = new EJBReferencePanel(deployment);
        panelCache.put("EJBReferencePanel", panel);
      }

      panel.setReference(((EJBReferenceTreeNode) o).getReference());
      return panel;
    }

    if (o instanceof SecurityRoleNode)
    {
      // Cached per kind; setRole switches the single panel to the selected role.
      SecurityRolePanel panel = (SecurityRolePanel) panelCache.get("SecurityRolePanel");
      if (panel == null)
      {
        panel = new SecurityRolePanel(deployment);
        panelCache.put("SecurityRolePanel", panel);
      }

      panel.setRole(((SecurityRoleNode) o).getRole());
      return panel;
    }

    if (o instanceof ContextNode)
    {
      // ContextDirectoryNode is tested inside the ContextNode branch. Directories show their
      // container's listing, and every other context node is treated as a single binding.
      if (o instanceof ContextDirectoryNode)
      {
        ContextListPanel panel = (ContextListPanel) panelCache.get("ContextListPanel");
        if (panel == null)
        {
          panel = new ContextListPanel();
          panelCache.put("ContextListPanel", panel);
        }

        panel.setContainer(((ContextDirectoryNode) o).getContainer());
        return panel;
      }
      else
      {
        try
        {
          TreeNode node = (TreeNode) o;
          // Looks up the binding named by the node's text in its parent's container, which
          // requires the parent to be a ContextDirectoryNode.
          Object value = ((ContextDirectoryNode) node.getParent()).getContainer().lookupBinding(node.toString());

          // A name bound to null shows an empty panel.
          if (value == null)
          {
            return new JPanel();
          }

          // The view is chosen by the name's suffix only when the value is a byte array. For
          // example, a byte[] bound as logo.gif is shown as an image, lib.war opens in a JarPanel,
          // Foo.class opens in a ClassPanel, and readme.txt falls through to the text view.
          if (value instanceof byte[] && (node.toString().endsWith(".gif") || node.toString().endsWith(".jpg")))
          {
            JPanel panel = new JPanel();
            panel.add(new JLabel(new ImageIcon((byte[]) value)));
            return panel;
          }

          if (value instanceof byte[] && (node.toString().endsWith(".jar") || node.toString().endsWith(".zip") || node.toString().endsWith(".ear") || node.toString().endsWith(".war") || node.toString().endsWith(".rar")))
          {
            try
            {
              return new JarPanel(node.toString(), new MemoryArchiveContext((byte[]) value, false));
            }
            catch (Throwable e)
            {
              // If the bytes cannot be read as an archive, a fresh text view, not the cached one,
              // shows the raw value instead.
              ContextTextViewPanel panel = new ContextTextViewPanel();
              panel.show(((ContextDirectoryNode) node.getParent()).getContainer(), node.toString(), value);
              return panel;
            }
          }

          if (value instanceof byte[] && node.toString().endsWith(".class"))
          {
            try
            {
              return new ClassPanel(node.toString(), (byte[]) value);
            }
            catch (Throwable e)
            {
              // A class that cannot be parsed is reported on standard output, and no view is
              // returned.
              e.printStackTrace(System.out);
              return null;
            }
          }

          // All remaining values share one cached text view, which show rebinds to the container,
          // name and value.
          ContextTextViewPanel panel = (ContextTextViewPanel) panelCache.get("ContextTextViewPanel");
          if (panel == null)
          {
            panel = new ContextTextViewPanel();
            panelCache.put("ContextTextViewPanel", panel);
          }

          panel.show(((ContextDirectoryNode) node.getParent()).getContainer(), node.toString(), value);
          return panel;
        }
        catch (NamingException exc)
        {
          // The dialog title is the exception's class name, and no view is returned.
          JOptionPane.showMessageDialog(this, exc.getMessage(), exc.getClass().getName(), JOptionPane.ERROR_MESSAGE);
          return null;
        }
      }
    }

    return null;
  }

  public void showComponent(JComponent component, Object node)
  {
    // The swap happens only when the component differs. Cached panels returned again for a new
    // node are therefore not swapped in again, and the divider's pixel location is saved and
    // restored around setRightComponent.
    if (splitPane.getRightComponent() != component)
    {
      int loc = splitPane.getDividerLocation();
      splitPane.setRightComponent(component);
      splitPane.setDividerLocation(loc);
    }
  }

  /**
   * Covers the EJB and connector nodes in the same way as createPanelFor, and also returns null
   * for unknown types. The outer catch prints any Throwable, appends it to error.out and returns
   * null. Most table models and detail panels here receive false, while EJBJarPanel,
   * ConnectorInfoPanel, ResourceAdapterPanel and LinkedJarsTableModel receive the deployment flag.
   */
  public JComponent createEditorPanel(Object o)
  {
    if (panelCache == null)
    {
      panelCache = new HashMap();
    }

    try
    {
      if (o instanceof BeanNode)
      {
        try
        {
          // Entity and message-driven nodes are tested first. Any other BeanNode is cast to a
          // session descriptor, and a failed cast is caught below and gives null.
          if (o instanceof EntityBeanNode)
          {
            return new EntityBeanPanel((EntityBeanDescriptor) ((BeanNode) o).getDescriptor());
          }
          else if (o instanceof MessageDrivenBeanNode2)
          {
            return new MessageDrivenBeanPanel((MessageDrivenBeanDescriptor) ((BeanNode) o).getDescriptor());
          }
          else
          {
            return new SessionBeanPanel((SessionBeanDescriptor) ((BeanNode) o).getDescriptor());
          }
        }
        catch (Throwable exc)
        {
          exc.printStackTrace();
          return null;
        }
      }
      else if (o instanceof BeansListNode)
      {
        // BeansTableModel is built over the node's EJB package with false.
        final BeansTableModel model = new BeansTableModel(((BeansListNode) o).getEjbPackage(), false);
        final JTable table = new JTable(model);
        return new JScrollPane(table);
      }
      else if (o instanceof EntityFieldNode)
      {
        EntityFieldNode n = (EntityFieldNode) o;
        return new EntityBeanFieldPanel(n.getEntityDescriptor(), n.getReflectedField());
      }
      else if (o instanceof MethodNode)
      {
        try
        {
          MethodNode n = (MethodNode) o;
          return new BeanMethodPanel(n.getBeanDescriptor(), n.getMethod(), n.isExposed(), n.isHidden());
        }
        catch (Throwable exc)
        {
          exc.printStackTrace();
          return null;
        }
      }
      else if (o instanceof TransactionNode)
      {
        TransactionNode n = (TransactionNode) o;
        return new ContainerTransactionPanel(n.getTransaction(), false);
      }
      else if (o instanceof DependentNode)
      {
        DependentNode n = (DependentNode) o;
        return new DependentPanel(n.getDependent(), false);
      }
      else if (o instanceof RelationshipNode)
      {
        RelationshipNode n = (RelationshipNode) o;
        return new RelationPanel(n.getRelationship(), false);
      }
      else if (o instanceof ContainerTransactionsNode)
      {
        ContainerTransactionsNode n = (ContainerTransactionsNode) o;
        ContainerTransactionTableModel model = new ContainerTransactionTableModel(n.getEjbPackage(), false);

        JTable table = new JTable(model);
        // Column 0 holds the transaction type and is edited with the combo box that
        // BeanMethodPanel builds.
        TableColumn transactionColumn = table.getColumnModel().getColumn(0);

        transactionColumn.setCellEditor(new DefaultCellEditor(BeanMethodPanel.createTransactionTypeBox()));

        return new JScrollPane(table);
      }
      else if (o instanceof DependentsNode)
      {
        DependentsNode n = (DependentsNode) o;
        DependentTableModel model = new DependentTableModel(n.getEjbPackage(), false);
        JTable table = new JTable(model);
        return new JScrollPane(table);
      }
      else if (o instanceof RelationsNode)
      {
        RelationsNode n = (RelationsNode) o;
        RelationTableModel model = new RelationTableModel(n.getEjbPackage(), false);
        JTable table = new JTable(model);
        return new JScrollPane(table);
      }
      else if (o instanceof MethodPermissionsNode)
      {
        MethodPermissionsNode n = (MethodPermissionsNode) o;
        MethodPermissionTableModel model = new MethodPermissionTableModel(n.getEjbPackage(), false);
        JTable table = new JTable(model);
        return new JScrollPane(table);
      }
      else if (o instanceof MethodPermissionNode)
      {
        try
        {
          MethodPermissionNode n = (MethodPermissionNode) o;
          return new MethodPermissionPanel(n.getPermission(), false);
        }
        catch (Throwable exc)
        {
          exc.printStackTrace();
          return null;
        }
      }
      else if (o instanceof EJBJarNode)
      {
        // Cached per kind; setEjbJar switches the single panel to the selected package.
        EJBJarPanel panel = (EJBJarPanel) panelCache.get("EJBJarPanel");

        if (panel == null)
        {
          panel = new EJBJarPanel(deployment);
          panelCache.put("EJBJarPanel", panel);
        }

        panel.setEjbJar(((EJBJarNode) o).getEjbPackage());
        return panel;
      }
      else if (o instanceof ConnectorArchiveNode)
      {
        return new ConnectorInfoPanel(((ConnectorArchiveNode) o).getArchive(), deployment);
      }
      else if (o instanceof ResourceAdapterNode)
      {
        return new ResourceAdapterPanel(((ResourceAdapterNode) o).getResourceAdapter(), deployment);
      }
      else if (o instanceof ClientJarsNode)
      {
        LinkedJarsTableModel model = new LinkedJarsTableModel(((ClientJarsNode) o).getEjbPackage(), deployment);
        JTable table = new JTable(model);

        return new JScrollPane(table);
      }
      else
      {
        return null;
      }
    }
    catch (Throwable exc)
    {
      exc.printStackTrace();

      logError(exc);

      return null;
    }
  }

  /**
   * Appends the stack trace to error.out in the working directory, opening it in append mode on
   * each call. An IOException while opening the file is ignored, so logging never raises one.
   */
  public static final void logError(Throwable exc)
  {
    try
    {
      PrintStream out = new PrintStream(new FileOutputStream("error.out", true));
      exc.printStackTrace(out);
      out.close();
    }
    catch (IOException e)
    {
    }
  }

  /**
   * Yields no role holder here. The role-mapping and role-reference views pass whatever this
   * returns straight into their editors.
   */
  protected SecurityRoleHolder getSecurityRoles()
  {
    return null;
  }

  /**
   * The list is created on the first call. Factories keep the order in which they are added, and a
   * repeated factory is added again.
   */
  public void addComponentFactory(ComponentFactory componentFactory)
  {
    if (componentFactories == null)
    {
      componentFactories = new ArrayList();
    }

    componentFactories.add(componentFactory);
  }

  public JTree getTree()
  {
    return tree;
  }

  /**
   * Clearing the selection first lets selectTreeObject pass its identity check and queue a new
   * loader for the same node. With nothing selected, null is handed to that loader.
   */
  public void refresh()
  {
    Object node = selectedTreeObject;
    selectedTreeObject = null;
    selectTreeObject(node);
  }

  /**
   * Loads a class by name. With keepArrayType false, the component type is returned; for example,
   * the array descriptor of x.Y gives x.Y, while a non-array name gives null. A
   * ClassNotFoundException becomes an unchecked NoClassDefFoundError with the same message, so
   * callers need no throws clause.
   */
  static Class loadClassForName(String name, boolean keepArrayType)
  {
    try
    {
      Class cc;

      cc = Class.forName(name);

      if (!keepArrayType)
      {
        cc = cc.getComponentType();
      }

      return cc;
    }
    catch (ClassNotFoundException exc)
    {
      String msg = exc.getMessage();

      throw new NoClassDefFoundError(msg);
    }
  }

  /**
   * Stays null until addComponentFactory is first called.
   */
  public List componentFactories;
  /**
   * Maps string keys, either full class names or short names, to view components that are reused
   * across selections. It is created lazily by either panel factory.
   */
  public Map panelCache;

  /**
   * The node most recently requested for display, compared by identity in selectTreeObject.
   */
  public Object selectedTreeObject;
  protected JTree tree;
  protected DefaultTreeModel treeModel;
  protected TreeNode rootNode;
  protected JSplitPane splitPane;
  protected JScrollPane panelScrollPane;

  /**
   * Set once in the constructor and passed to most editors built by the two panel factories.
   */
  protected boolean deployment;
  /**
   * Cache for the class used as the fallback resource loader in loadIconProperties. It is filled
   * on first use.
   */
  public static Class ejbAssemblerClass;
}
