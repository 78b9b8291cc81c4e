/*
 * Shows a tree on the left of a split pane and, on the right, whatever component
 * showRightComponent is given. Tree selection goes through valueChanged to showSelection.
 * showSelection ignores a repeat of the current object and otherwise queues a NodeViewTask on the
 * event thread; refresh forces the same object to be shown again. createDetailComponent and
 * createEditorFor map node classes to editors: tables over fresh models, new panels, or panels
 * kept in panelCache and rebound to the new node's data. Tree icons come from a properties file
 * read once at class initialization, and initView must run to add the split pane and apply them.
 */
package com.dorbevel;

import com.dorbevel.client.assembler.SecurityRolesComboBoxModel;
import com.dorbevel.client.earassembler.EARTreeNode;
import com.dorbevel.client.webappassembler.FilterComboBoxModel;
import com.dorbevel.client.webappassembler.ServletComboBoxModel;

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
 * Panel showing a tree on the left and an editor for the selected node on the right.
 */
public class DetailTreePanel
        extends JPanel
        implements TreeSelectionListener
{

    /**
     * Chooses the file name from the use.j2ee.icons system property (false by default, giving
     * icons.properties). It looks the file up first on the thread's context class loader, then on
     * the loader of the EJBAssembler class. When neither finds it, an empty Properties is returned
     * instead of an exception; an IOException while reading still reaches the caller.
     */
    protected static Properties loadIconProperties()
            throws IOException
    {
        String name;
        if(SystemProperties.getBooleanProperty("use.j2ee.icons", false))
            name = "j2ee-icons.properties";
        else
        {
            name = "icons.properties";
        }
        URL url = Thread.currentThread().getContextClassLoader().getResource(name);
        if(url == null)
        {
            // The class is resolved once and cached in assemblerClass. classForName turns a
            // missing class into NoClassDefFoundError, which is not an IOException and so is not
            // caught by loadIconSet.
            url = (assemblerClass == null ? (assemblerClass = classForName("com.dorbevel.client.ejbassembler.EJBAssembler")) : assemblerClass).getClassLoader().getResource(name);
        }
        if(url == null)
            return new Properties();
        Properties props = new Properties();
        InputStream is = url.openStream();
        // The finally closes the stream even when load throws, and that exception still propagates
        // to the caller.
        try
        {
            props.load(is);
        }
        finally
        {
            is.close();
        }
        return props;
    }

    protected void showSelection(Object object)
    {
        // Reference comparison: selecting the object already shown does nothing. refresh clears
        // selectedObject first to get past this check.
        if(object == selectedObject)
            return;
        selectedObject = object;
        // The view is built later on the event dispatch thread, so the listener returns before any
        // editor is constructed; selectedObject is already updated when the task runs.
        SwingUtilities.invokeLater(new NodeViewTask(this, object));
    }

    /**
     * Appends the stack trace to error.out in the working directory, opening and closing the file
     * on every call. An IOException from opening it is swallowed.
     */
    public static final void logError(Throwable t)
    {
        try
        {
            PrintStream ps = new PrintStream(new FileOutputStream("error.out", true));
            t.printStackTrace(ps);
            ps.close();
        }
        catch (IOException e)
        {
        }
    }

    public void valueChanged(TreeSelectionEvent e)
    {
        // The last path component is the node at the end of the selected path.
        showSelection(e.getPath().getLastPathComponent());
    }

    /**
     * Object currently shown on the right, or null after refresh has cleared it. showSelection
     * compares against it by reference.
     */
    public Object selectedObject;
    protected JTree tree;
    protected DefaultTreeModel treeModel;
    protected TreeNode rootNode;
    protected JSplitPane splitPane;
    protected boolean readOnly;
    /**
     * Built once during class initialization. It is null when the icon properties could not be
     * read, in which case initView keeps the tree's default renderer.
     */
    public static IconTreeCellRenderer iconSet = loadIconSet();
    /**
     * Declared after iconSet and without an initializer. An explicit initializer here would run
     * after loadIconSet and overwrite the class that loadIconProperties cached.
     */
    private static Class assemblerClass;
    /**
     * Created lazily by both editor factories. It maps a fixed string key to one reusable editor,
     * so each cached kind exists at most once per panel and is rebound to the selected node's data
     * on every reuse.
     */
    public Map panelCache;

    /**
     * Builds the tree and split pane but does not add them to this panel; initView must be called
     * afterwards. readOnly is kept for the editors created later.
     */
    public DetailTreePanel(boolean readOnly)
    {
        this.readOnly = readOnly;
        setLayout(new BorderLayout());
        tree = new DnDTree();
        // The panel listens to its own tree, so every selection change reaches showSelection.
        tree.addTreeSelectionListener(this);
        // The right side starts as an empty placeholder until showRightComponent replaces it.
        splitPane = new JSplitPane(JSplitPane.HORIZONTAL_SPLIT, new JScrollPane(tree), new JPanel());
        // A proportional divider location only takes effect once the split pane has been laid out
        // with a size; the resize weight set below governs later resizes.
        splitPane.setDividerLocation(0.4);
        splitPane.setAlignmentX(0.4f);
        // Each helper runs in its own try, so a failure in one does not stop the other or the
        // constructor; the errors are discarded.
        try
        {
            applySplitWeight(splitPane);
        }
        catch (Throwable t)
        {
        }
        try
        {
            disableAutoscroll(splitPane);
        }
        catch (Throwable t)
        {
        }

        // Created with the tree and this panel, and not kept in a field.
        new PopupMouseListener(tree, this);

    }

    /**
     * Tests instanceof in order and returns the first match; unmatched types and failed branches
     * yield null. A subtype tested after its supertype would never reach its own branch.
     * Throwables caught inside a branch are only printed; those reaching the outer catch are also
     * appended to error.out.
     */
    protected JComponent createDetailComponent(Object obj)
    {
        if(panelCache == null)
            panelCache = new HashMap();
        try
        {
            // Bean nodes pick a panel by subtype, and getBean() is cast to the descriptor type
            // that panel takes. A failure here is printed and the method returns null.
            if(obj instanceof BeanTreeNode2)
            {
                try
                {
                    if(obj instanceof CmpEntityNode)
                        return new EntityEditor((EntityDescriptor2) ((BeanTreeNode2) obj).getBean());
                    else if(obj instanceof SessionBeanNode2)
                        return new MessageBeanPanel((MessageDrivenDescriptor) ((BeanTreeNode2) obj).getBean());
                    else
                        return new SessionBeanPanel((SessionDescriptor) ((BeanTreeNode2) obj).getBean());
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            else if(obj instanceof BeansNode)
            {
                // Table views here get a fresh model on every selection, so no table state carries
                // over between nodes.
                BeanTableModel m = new BeanTableModel(((BeansNode) obj).getArchive(), false);
                JTable t = new JTable(m);
                return new JScrollPane(t);
            }
            else if(obj instanceof FieldTreeNode)
            {
                FieldTreeNode ftn = (FieldTreeNode) obj;
                return new CmpFieldPanel(ftn.getContext(), ftn.getField2());
            }
            else if(obj instanceof ConfigTreeNode)
            {
                try
                {
                    ConfigTreeNode ctn = (ConfigTreeNode) obj;
                    return new MethodPanel(ctn.getEjb(), ctn.getMethodInfo(), ctn.getTransactionType(), ctn.getClassName());
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }
            else if(obj instanceof TransactionNode)
            {
                TransactionNode ctn = (TransactionNode) obj;
                return new TransactionPanel(ctn.getTransaction(), false);
            }

            else if(obj instanceof DependentNode)
            {
                DependentNode ctn = (DependentNode) obj;
                return new DependentPanel(ctn.getDependent(), false);
            }

            else if(obj instanceof RelationNode)
            {
                RelationNode ctn = (RelationNode) obj;
                return new RelationPanel(ctn.getRelation(), false);
            }

            else if(obj instanceof ContainerTransactionsNode)
            {
                ContainerTransactionsNode ctn = (ContainerTransactionsNode) obj;
                ContainerTransactionTableModel m = new ContainerTransactionTableModel(ctn.getEjb(), false);
                JTable table = new JTable(m);
                // Column 0 edits the transaction type through MethodPanel's combo box. The index
                // must match the model's column order.
                table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(MethodPanel.createTransactionTypeBox()));
                return new JScrollPane(table);
            }

            else if(obj instanceof DependentsNode)
            {
                DependentsNode ctn = (DependentsNode) obj;
                DependentsTableModel m = new DependentsTableModel(ctn.getEjb(), false);
                JTable table = new JTable(m);
                return new JScrollPane(table);
            }

            else if(obj instanceof RelationsNode)
            {
                RelationsNode ctn = (RelationsNode) obj;
                RelationsTableModel m = new RelationsTableModel(ctn.getEjb(), false);
                JTable table = new JTable(m);
                return new JScrollPane(table);
            }

            else if(obj instanceof MethodPermissionsNode)
            {
                MethodPermissionsNode mpn = (MethodPermissionsNode) obj;
                MethodPermissionsTableModel mptm = new MethodPermissionsTableModel(mpn.getOwner(), false);
                JTable table = new JTable(mptm);
                return new JScrollPane(table);
            }

            else if(obj instanceof MethodPermissionNode)
            {
                try
                {
                    MethodPermissionNode mpn = (MethodPermissionNode) obj;
                    return new MethodPermissionPanel(mpn.getPermission(), false);
                }
                catch (Throwable t)
                {
                    t.printStackTrace();
                }
            }

            else if(obj instanceof EjbJarNode)
            {
                // Created once and cached under EJBJarPanel, then given the newly selected archive
                // each time, so it shows the last archive selected.
                EjbJarEditPanel ejbeditpanel = (EjbJarEditPanel) panelCache.get("EJBJarPanel");
                if(ejbeditpanel == null)
                {
                    ejbeditpanel = new EjbJarEditPanel(readOnly);
                    panelCache.put("EJBJarPanel", ejbeditpanel);
                }
                ejbeditpanel.setArchive(((EjbJarNode) obj).getArchive());
                return ejbeditpanel;
            }


            else if(obj instanceof ArchiveNode)
                return new ConnectorInfoPanel(((ArchiveNode) obj).getArchive(), readOnly);

            else if(obj instanceof ResourceAdapterNode)
                return new ResourceAdapterPanel(((ResourceAdapterNode) obj).getResourceAdapter(), readOnly);

            else if(obj instanceof ClientJarsNode)
            {
                ClientJarsNode cjr = (ClientJarsNode) obj;
                ClientJarsTableModel m = new ClientJarsTableModel(cjr.getClientJars(), readOnly);
                JTable t = new JTable(m);
                return new JScrollPane(t);
            }
        }
        catch (Throwable t)
        {
            // Anything not caught inside a branch is printed and logged, then the method falls
            // through to return null.
            t.printStackTrace();
            logError(t);
        }
        return null;
    }

    private static void applySplitWeight(JSplitPane splitPane)
    {
        // Gives the tree side 40% of any extra width on resize: 100 extra pixels add 40 to the
        // tree and 60 to the editor.
        splitPane.setResizeWeight(0.4);
    }

    /**
     * Takes a node of any type (e.g. from an EAR, WebApp, AppClient, TLD, etc tree) and creates an appropriate Editor Component
     * for displaying and editing its data.
     * Code for handling each node type must be added here or a null will be returned.
     */
    public JComponent createEditorFor(Object obj)
    {
        // Only the first three tests are standalone ifs; from MimeMappingsNode on they form one
        // else-if chain. A branch that catches an error and leaves the chain ends at the final
        // return null.
        if(panelCache == null)
            panelCache = new HashMap();

        if(obj instanceof TaglibNode)
            return new TaglibPanel(((TaglibNode) obj).getTaglib(), readOnly);

        if(obj instanceof TagsNode)
            return new TagEditorPanel2(((TagsNode) obj).getTaglib(), readOnly);

        if(obj instanceof ApplicationClientTreeNode2)
            return new ApplicationClientPanel(((ApplicationClientTreeNode2) obj).getTaglib(), ((ApplicationClientTreeNode2) obj).getClientInfo(), readOnly);

        if(obj instanceof ServletMappingsNode)
        {
            ServletMappingsNode smtm = (ServletMappingsNode) obj;
            // Column 1 edits the servlet name through a combo over the same mappings. The index
            // must match ServletMappingTableModel's column order.
            JTable t = new JTable(new ServletMappingTableModel(smtm.getMappings(), readOnly));
            TableColumn column = t.getColumnModel().getColumn(1);
            column.setCellEditor(new DefaultCellEditor(new JComboBox(new ServletComboBoxModel(smtm.getMappings(), false))));
            return new JScrollPane(t);
        }
        if(obj instanceof FilterMappingsNode)
        {
            FilterMappingsNode smtm = (FilterMappingsNode) obj;
            // Column 1 selects a servlet (its combo model is built with true) and column 2 selects
            // a filter, both drawn from the same web app.
            JTable mytable = new JTable(new FilterMappingTableModel(smtm.getWebApp(), readOnly));
            TableColumn column = mytable.getColumnModel().getColumn(1);
            column.setCellEditor(new DefaultCellEditor(new JComboBox(new ServletComboBoxModel(smtm.getWebApp(), true))));
            column = mytable.getColumnModel().getColumn(2);
            column.setCellEditor(new DefaultCellEditor(new JComboBox(new FilterComboBoxModel(smtm.getWebApp()))));
            return new JScrollPane(mytable);
        }
        if(obj instanceof MimeMappingsNode)
        {
            try
            {
                // Any throwable while building this table is printed, and the method returns null.
                MimeMappingsNode smtm = (MimeMappingsNode) obj;
                JTable t = new JTable(new MimeMappingTableModel(smtm.getWebApp(), readOnly));
                return new JScrollPane(t);
            }
            catch (Throwable t)
            {
                t.printStackTrace();
            }
        }
        else if(obj instanceof TagsNode)
        {
            TagsNode tagnode = (TagsNode) obj;
            return new JScrollPane(new JTable(new TagTableModel(tagnode.getTaglib(), readOnly)));
        }
        else if(obj instanceof RemovableMappingNode)
        {
            RemovableMappingNode smtree = (RemovableMappingNode) obj;
            return new TagEditorPanel(smtree.getMapping(), readOnly);
        }
        else if(obj instanceof ServletsNode)
        {
            ServletsNode mytreenode = (ServletsNode) obj;
            return new JScrollPane(new JTable(new ServletTableModel2(mytreenode.getWebApp(), readOnly, mytreenode.isJsp())));
        }
        else if(obj instanceof FiltersNode)
        {
            FiltersNode mytreenode = (FiltersNode) obj;
            return new JScrollPane(new JTable(new FilterTableModel(mytreenode.getWebApp(), readOnly)));
        }
        else if(obj instanceof ResourceCollectionNode)
        {
            ResourceCollectionNode rcn = (ResourceCollectionNode) obj;
            return new ResourceCollectionPanel(rcn.getCollection(), readOnly);
        }
        else if(obj instanceof ConstraintNode)
        {
            ConstraintNode cntr = (ConstraintNode) obj;
            return new ConstraintPanel(cntr.getConstraint(), readOnly);
        }
        else if(obj instanceof SecurityConstraintsNode)
        {
            SecurityConstraintsNode scn = (SecurityConstraintsNode) obj;
            return new JScrollPane(new JTable(new SecurityConstraintTableModel(scn.getWebApp(), readOnly)));
        }
        else if(obj instanceof ErrorPagesNode)
        {
            ErrorPagesNode epn = (ErrorPagesNode) obj;
            return new JScrollPane(ErrorPageTableModel.createErrorPageTable(epn.getWebApp(), readOnly));
        }
        else if(obj instanceof WebAppNode)
        {
            // Reused under a fixed key like the other cached editors; setConfig rebinds it to the
            // selected node's web app.
            AuthConfigPanel editpanel = (AuthConfigPanel) panelCache.get("com.dorbevel.client.webappassembler.WebAppAuthorizationPanel");
            if(editpanel == null)
            {
                editpanel = new AuthConfigPanel(readOnly);
                panelCache.put("com.dorbevel.client.webappassembler.WebAppAuthorizationPanel", editpanel);
            }

            editpanel.setConfig(((WebAppNode) obj).getWebApp());
            return editpanel;
        }
        else if(obj instanceof TaglibrariesNode)
        {
            TaglibrariesNode tn = (TaglibrariesNode) obj;
            return new JScrollPane(new JTable(new TagLibraryTableModel(tn.getWebApp(), readOnly)));
        }
        else if(obj instanceof EARTreeNode)
        {
            EARTreeNode earnode = (EARTreeNode) obj;
            // One EarPanel is shared, and loadEar replaces the EAR it shows.
            EarPanel epanel = (EarPanel) panelCache.get("com.dorbevel.client.earassembler.EARPanel");
            if(epanel == null)
            {
                epanel = new EarPanel(readOnly);
                panelCache.put("com.dorbevel.client.earassembler.EARPanel", epanel);
            }
            epanel.loadEar(earnode.getEar());
            return epanel;
        }
        else if(obj instanceof WebAppTreeNode)
        {
            WebAppTreeNode webappnode = (WebAppTreeNode) obj;
            WebAppGeneralPanel wpanel = (WebAppGeneralPanel) panelCache.get("com.dorbevel.client.webappassembler.WebAppPanel");
            if(wpanel == null)
            {
                wpanel = new WebAppGeneralPanel(readOnly);
                panelCache.put("com.dorbevel.client.webappassembler.WebAppPanel", wpanel);
            }

            wpanel.loadWebApp(webappnode.getDescriptor());
            return wpanel;
        }
        else if(obj instanceof ServletNode)
        {
            ServletNode snode = (ServletNode) obj;
            return new ServletPanel(snode.getServletDescriptor(), readOnly);
        }
        else if(obj instanceof FilterNode)
        {
            FilterNode fnode = (FilterNode) obj;
            return new FilterPanel(fnode.getFilterDescriptor(), readOnly);
        }
        else if(obj instanceof WelcomeFilesNode)
        {
            WelcomeFilesNode wfnode = (WelcomeFilesNode) obj;
            return new JScrollPane(new JTable(new WelcomeFilesTableModel(wfnode.getWebApp(), readOnly)));
        }
        else if(obj instanceof ListenersNode)
        {
            ListenersNode fnode = (ListenersNode) obj;
            return new JScrollPane(new JTable(new ListenersTableModel(fnode.getWebApp(), readOnly)));
        }
        else if(obj instanceof ResourceReferencesNode)
        {
            ResourceReferencesNode rrfviewer = (ResourceReferencesNode) obj;
            EnvironmentReferenceTableModel envTableModel = new EnvironmentReferenceTableModel(rrfviewer.getResourceReferences(), readOnly);
            JTable envTable = new JTable(envTableModel);
            // Column 2 gets AppFrame's data-source cell editor.
            TableColumn column = envTable.getColumnModel().getColumn(2);
            column.setCellEditor(AppFrame.createDataSourceCellEditor());
            return new JScrollPane(envTable);
        }
        else if(obj instanceof EjbReferencesNode)
        {
            EjbReferenceTableModel envTableModel = new EjbReferenceTableModel(((EjbReferencesNode) obj).getEjbReferences(), readOnly);
            JTable envTable = new JTable(envTableModel);
            // Column 4 limits the reference type to Session or Entity.
            TableColumn column = envTable.getColumnModel().getColumn(4);
            column.setCellEditor(new DefaultCellEditor(new JComboBox(new String[]{"Session", "Entity"})));
            return new JScrollPane(envTable);
        }
        else if(obj instanceof EnvironmentNode)
        {
            EnvironmentEntryTableModel m = new EnvironmentEntryTableModel(((EnvironmentNode) obj).getEnvironment(), readOnly);
            // A BooleanCellTable is used instead of a plain JTable, and column 1 gets AppFrame's
            // type editor.
            JTable table = new BooleanCellTable(m);

            TableColumn tc = table.getColumnModel().getColumn(1);
            tc.setCellEditor(AppFrame.createTypeCellEditor());

            return new JScrollPane(table);
        }
        else if(obj instanceof RoleMappingsNode)
        {
            RoleMappingTableModel rmtm = new RoleMappingTableModel(((RoleMappingsNode) obj).getRoleMappings(), readOnly);
            JTable table = new JTable(rmtm);
            // The role combo is built from getRoleSet(), which returns null in this class.
            table.getColumnModel().getColumn(2).setCellEditor(new DefaultCellEditor(new JComboBox(new SecurityRolesComboBoxModel(getRoleSet(), false))));
            return new JScrollPane(table);
        }
        else if(obj instanceof SecurityRolesNode)
        {
            // The whole scroll pane is cached. On reuse the code reaches the table through the
            // viewport view and rebinds its model, which relies on that view still being the
            // JTable created in the first branch.
            JScrollPane panel = (JScrollPane) panelCache.get("SecurityRolesTableModel");
            if(panel == null)
            {
                SecurityRolesTableModel srtm = new SecurityRolesTableModel(((SecurityRolesNode) obj).getWebApp(), readOnly);
                JTable table = new JTable(srtm);
                panel = new JScrollPane(table);
                panelCache.put("SecurityRolesTableModel", panel);
            }
            else
                ((SecurityRolesTableModel) ((JTable) panel.getViewport().getView()).getModel()).setWebApp(((SecurityRolesNode) obj).getWebApp());
            return panel;
        }
        else if(obj instanceof MutableItemNode)
        {
            SecurityRoleRefEditor editpanel = (SecurityRoleRefEditor) panelCache.get("SecurityRoleReferencePanel");
            if(editpanel == null)
            {
                editpanel = new SecurityRoleRefEditor(readOnly);
                panelCache.put("SecurityRoleReferencePanel", editpanel);
            }

            // The shared editor is rebound on every selection to getRoleSet() and the node's item.
            editpanel.setRoleRef(getRoleSet(), ((MutableItemNode) obj).getItem());
            return editpanel;
        }
        else if(obj instanceof ResourceRefNode)
        {
            // findSettings runs only when the panel is first created, so later ResourceRefNodes
            // reuse those settings. If creation fails, the error appears in a dialog and an empty
            // JPanel is returned instead of null.
            ResourceRefPanel editpanel = (ResourceRefPanel) panelCache.get("ResourceReferencePanel");
            try
            {
                if(editpanel == null)
                {
                    editpanel = new ResourceRefPanel(readOnly, EarDeployerFrame.findSettings((TreeNode) obj));
                    panelCache.put("ResourceReferencePanel", editpanel);
                }

                editpanel.setResourceRef(((ResourceRefNode) obj).getResourceRef());
                return editpanel;
            }
            catch (RemoteException e)
            {
                JOptionPane.showMessageDialog(this, e.getMessage(), "Communication error", JOptionPane.ERROR_MESSAGE, null);
            }
            catch (InstantiationException e)
            {
                JOptionPane.showMessageDialog(this, e.getMessage(), "Configuration error", JOptionPane.ERROR_MESSAGE, null);
            }
            return new JPanel();
        }
        else if(obj instanceof EnvEntryNode)
        {
            EnvEntryPanel editpanel = (EnvEntryPanel) panelCache.get("EnvironmentEntryPanel");
            if(editpanel == null)
            {
                editpanel = new EnvEntryPanel(readOnly);
                panelCache.put("EnvironmentEntryPanel", editpanel);
            }
            editpanel.setEnvEntry(((EnvEntryNode) obj).getEnvEntry());
            return editpanel;
        }
        else if(obj instanceof EjbRefNode)
        {
            EjbRefPanel editpanel = (EjbRefPanel) panelCache.get("EJBReferencePanel");
            if(editpanel == null)
            {
                editpanel = new EjbRefPanel(readOnly);
                panelCache.put("EJBReferencePanel", editpanel);
            }
            editpanel.setEjbRef(((EjbRefNode) obj).getEjbRef());
            return editpanel;
        }
        else if(obj instanceof SecurityRoleNode)
        {
            SecurityRolePanel editpanel = (SecurityRolePanel) panelCache.get("SecurityRolePanel");
            if(editpanel == null)
            {
                editpanel = new SecurityRolePanel(readOnly);
                panelCache.put("SecurityRolePanel", editpanel);
            }
            editpanel.setRole(((SecurityRoleNode) obj).getRole());

            return editpanel;
        }
        else if(obj instanceof NamingTreeNode)
        {
            // Directory nodes share one ContextTablePanel showing their container. Every other
            // naming node is a leaf whose binding is looked up in its parent directory.
            if(obj instanceof DirectoryNode)
            {
                ContextTablePanel editpanel = (ContextTablePanel) panelCache.get("ContextListPanel");
                if(editpanel == null)
                {
                    editpanel = new ContextTablePanel();
                    panelCache.put("ContextListPanel", editpanel);
                }
                editpanel.setContainer(((DirectoryNode) obj).getContainer());
                return editpanel;
            }
            else
            {
                try
                {
                    // Precondition: the leaf's parent is a DirectoryNode, or the cast below throws
                    // ClassCastException. The lookup name is the node's toString().
                    TreeNode treeNode = (TreeNode) obj;

                    Object binding = ((DirectoryNode) treeNode.getParent()).getContainer().lookup(treeNode.toString());

                    // A null binding shows an empty panel.
                    if(binding == null)
                        return new JPanel();

                    // Suffix tests use endsWith and are case-sensitive: logo.gif shows as an
                    // image, while logo.GIF falls through to the text editor at the end.
                    if(binding instanceof byte[] && (treeNode.toString().endsWith(".gif") || treeNode.toString().endsWith(".jpg")))
                    {
                        JPanel result = new JPanel();
                        result.add(new JLabel(new ImageIcon((byte[]) binding)));
                        return result;
                    }

                    // Archive bytes are opened as a browsable context. If that fails for any
                    // reason, a new, uncached BindingEditorPanel shows the raw binding instead.
                    if(binding instanceof byte[] && (treeNode.toString().endsWith(".jar")
                            || treeNode.toString().endsWith(".zip")
                            || treeNode.toString().endsWith(".ear")
                            || treeNode.toString().endsWith(".war")
                            || treeNode.toString().endsWith(".rar")))
                    {
                        try
                        {
                            return new NamingBrowserPanel(treeNode.toString(), new FileBackedContext((byte[]) binding, false));
                        }
                        catch (Throwable t)
                        {
                            BindingEditorPanel editor = new BindingEditorPanel();
                            editor.showBinding(((DirectoryNode) treeNode.getParent()).getContainer(), treeNode.toString(), binding);
                            return editor;
                        }
                    }

                    // A class file that ClassInfoPanel cannot handle is printed to System.out and
                    // yields null, not the text editor.
                    if(binding instanceof byte[] && treeNode.toString().endsWith(".class"))
                    {
                        try
                        {
                            return new ClassInfoPanel(treeNode.toString(), (byte[]) binding);
                        }
                        catch (Throwable t)
                        {
                            t.printStackTrace(System.out);
                        }
                        return null;
                    }

                    // Any other binding, including byte arrays with other suffixes, goes to the
                    // shared text editor cached under ContextTextViewPanel.
                    BindingEditorPanel editor = (BindingEditorPanel) panelCache.get("ContextTextViewPanel");
                    if(editor == null)
                    {
                        editor = new BindingEditorPanel();
                        panelCache.put("ContextTextViewPanel", editor);
                    }
                    editor.showBinding(((DirectoryNode) treeNode.getParent()).getContainer(), treeNode.toString(), binding);

                    return editor;
                }
                catch (NamingException e)
                {
                    // A failed lookup shows its message with the exception class as the dialog
                    // title, then falls through to return null.
                    JOptionPane.showMessageDialog(this, e.getMessage(), e.getClass().getName(), JOptionPane.ERROR_MESSAGE);
                }
            }
        }
        return null;
    }

    public JTree getTree()
    {
        return tree;
    }

    private static void disableAutoscroll(JSplitPane splitPane)
    {
        splitPane.setAutoscrolls(false);
    }

    public static IconTreeCellRenderer loadIconSet()
    {
        try
        {
            // The renderer loads images through the context class loader. An IOException is
            // reported on System.err and yields null, which initView treats as no icon set.
            return new IconTreeCellRenderer(loadIconProperties(), Thread.currentThread().getContextClassLoader());
        }
        catch (IOException e)
        {
            System.err.println("Error, unable to load icons:");
            e.printStackTrace();
            return null;
        }
    }

    private static Class classForName(String baseName)
    {
        try
        {
            // A missing class becomes an Error, which needs no throws clause and is not caught by
            // loadIconSet's IOException handler.
            return Class.forName(baseName);
        }
        catch (ClassNotFoundException e)
        {
            throw new NoClassDefFoundError(e.getMessage());
        }
    }

    protected EntryListenable getRoleSet()
    {
        // The RoleMappingsNode combo and the MutableItemNode editor both receive this value.
        return null;
    }

    protected void initView()
    {
        // The constructor never adds the split pane, so without this call the panel stays empty.
        // The renderer is applied only when the icons loaded.
        add(splitPane);
        if(iconSet != null)
            tree.setCellRenderer(iconSet);
    }

    public void showRightComponent(JComponent componentToShow, Object forObject)
    {
        // Replaces the right side only when a different component is passed, so re-showing a
        // cached editor leaves the layout untouched.
        if(splitPane.getRightComponent() != componentToShow)
        {
            // setRightComponent can move the divider to suit the new component, so the pixel
            // location is saved and restored to keep the tree's width.
            int loc = splitPane.getDividerLocation();
            splitPane.setRightComponent(componentToShow);
            splitPane.setDividerLocation(loc);
        }
    }


    public List listeners;

    public void addListener(NodeEditorFactory nodeEditorFactory)
    {
        // The list is created on first add; duplicates are kept.
        if(listeners == null)
            listeners = new ArrayList();
        listeners.add(nodeEditorFactory);
    }

    public void refresh()
    {
        Object oldSelection = selectedObject;
        // Clearing selectedObject lets showSelection treat the same object as new and queue
        // another task. If nothing was selected, both values are null and nothing is queued.
        selectedObject = null;
        showSelection(oldSelection);
    }
}
