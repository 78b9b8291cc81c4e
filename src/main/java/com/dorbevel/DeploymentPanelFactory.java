/*
 * Builds the Swing editor shown for a selected deployment tree node. createComponent tests the
 * node against each known node type in a fixed order and returns the first matching component: a
 * shared EJBJarPanel for jar nodes, deployment panels for beans and entity fields, and scrolling
 * tables for bean, transaction, permission and client-jar lists. It returns null, meaning no
 * editor, for an unloaded jar, for an unknown node type, or when building a bean, method or
 * permission panel throws. The EARTreeNode class, used to find a bean's enclosing application
 * node, is resolved once through loadClass and kept in a static field shared by all instances.
 */
package com.dorbevel;

import com.dorbevel.client.earassembler.EARTreeNode;
import com.dorbevel.client.ejbassembler.BeanMethodPanel;
import com.dorbevel.client.ejbassembler.BeansTableModel;
import com.dorbevel.client.ejbassembler.ContainerTransactionPanel;
import com.dorbevel.client.ejbassembler.ContainerTransactionTableModel;
import com.dorbevel.client.ejbassembler.EJBJarPanel;
import com.dorbevel.client.ejbassembler.LinkedJarsTableModel;
import com.dorbevel.client.ejbassembler.MethodPermissionPanel;
import com.dorbevel.client.ejbassembler.MethodPermissionTableModel;
import com.dorbevel.client.ejbdeployer.EntityBeanDeploymentPanel;
import com.dorbevel.client.ejbdeployer.FieldDeploymentPanel;
import com.dorbevel.client.ejbdeployer.MessageDrivenBeanDeploymentPanel;
import com.dorbevel.client.ejbdeployer.SessionBeanDeploymentPanel;
import com.dorbevel.server.ejb.deployment.EntityBeanDescriptor;
import com.dorbevel.server.ejb.deployment.MessageDrivenBeanDescriptor;
import com.dorbevel.server.ejb.deployment.SessionBeanDescriptor;

import javax.swing.DefaultCellEditor;
import javax.swing.JComponent;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.TreeNode;

public class DeploymentPanelFactory
    implements ComponentFactory
{

    public JComponent createComponent(TreeNode node)
    {
        if(node instanceof EJBJarNode)
        {
            EJBJarNode ejbJarNode = (EJBJarNode)node;
            // A jar whose contents are not loaded yet gets no editor.
            if(!ejbJarNode.isLoaded())
                return null;
            // One panel is created lazily and reused for every jar node; setEjbJar swaps in the
            // selected jar's package.
            if(ejbJarPanel==null)
                ejbJarPanel = new EJBJarPanel(true);
            try
            {
                ejbJarPanel.setEjbJar(ejbJarNode.getEjbPackage());
            }
            catch(InstantiationException e)
            {
                // On failure an error dialog (type 0, ERROR_MESSAGE) is shown and an empty panel
                // is returned, so the view still has a component.
                JOptionPane.showMessageDialog(null, e.getMessage(), "Error loading ejb-jar", 0, null);
                return new JPanel();
            }
            return ejbJarPanel;
        }
        if(node instanceof BeanNode)
        {
            try
            {
                // Entity and message-driven nodes are tested before falling through to the session
                // panel. Any other bean node's descriptor is cast to SessionBeanDescriptor, and a
                // failed cast lands in the catch below, giving null.
                if(node instanceof EntityBeanNode)
                {
                    Class earTreeNodeArrayClass;
                    // Resolved on first use: loadClass with false returns the element type of the
                    // array name, which is EARTreeNode itself, and stores it in the static field.
                    if(this.earTreeNodeArrayClass!=null)
                        earTreeNodeArrayClass = this.earTreeNodeArrayClass;
                    else
                        earTreeNodeArrayClass = this.earTreeNodeArrayClass = loadClass("[Lcom.dorbevel.client.earassembler.EARTreeNode;", false);
                    // The enclosing application node supplies the previous deployment state; when
                    // there is none, the panel receives null.
                    EARTreeNode earNode = (EARTreeNode)ComponentUtils.findAncestor(node, earTreeNodeArrayClass);
                    return new EntityBeanDeploymentPanel((EntityBeanDescriptor)((BeanNode)node).getDescriptor(), earNode!=null ? earNode.getPreviousState() : null, false);
                }
                if(node instanceof MessageDrivenBeanNode2)
                {
                    Class earTreeNodeArrayClass;
                    if(this.earTreeNodeArrayClass!=null)
                        earTreeNodeArrayClass = this.earTreeNodeArrayClass;
                    else
                        earTreeNodeArrayClass = this.earTreeNodeArrayClass = loadClass("[Lcom.dorbevel.client.earassembler.EARTreeNode;", false);
                    EARTreeNode earNode = (EARTreeNode)ComponentUtils.findAncestor(node, earTreeNodeArrayClass);
                    // Uses the same ancestor lookup as for entity beans to give the message-driven
                    // panel its previous state.
                    return new MessageDrivenBeanDeploymentPanel((MessageDrivenBeanDescriptor)((BeanNode)node).getDescriptor(), earNode!=null ? earNode.getPreviousState() : null, false);
                }
                return new SessionBeanDeploymentPanel((SessionBeanDescriptor)((BeanNode)node).getDescriptor(), false);
            }
            catch(Throwable e)
            {
                e.printStackTrace();
            }
            return null;
        }
        if(node instanceof BeansListNode)
        {
            BeansListNode blNode = (BeansListNode)node;
            BeansTableModel model = new BeansTableModel(blNode.getEjbPackage(), true);
            JTable table = new JTable(model);
            return new JScrollPane(table);
        }
        if(node instanceof EntityFieldNode)
        {
            EntityFieldNode efNode = (EntityFieldNode)node;
            // Field panels receive the deployer that owns this factory.
            return new FieldDeploymentPanel(efNode.getContainerManagedField(), deployer);
        }
        // Method and permission panels are built inside try blocks, so a failure prints its trace
        // and returns null instead of propagating.
        if(node instanceof MethodNode)
            try
            {
                MethodNode methodNode = (MethodNode)node;
                return new BeanMethodPanel(methodNode.getBeanDescriptor(), methodNode.getMethod(), methodNode.isExposed(), methodNode.isHidden());
            }
            catch(Throwable e)
            {
                e.printStackTrace();
                return null;
            }
        if(node instanceof TransactionNode)
        {
            TransactionNode transactionNode = (TransactionNode)node;
            return new ContainerTransactionPanel(transactionNode.getTransaction(), true);
        }
        if(node instanceof ContainerTransactionsNode)
        {
            ContainerTransactionsNode methodNode = (ContainerTransactionsNode)node;
            ContainerTransactionTableModel model = new ContainerTransactionTableModel(methodNode.getEjbPackage(), true);
            JTable table = new JTable(model);
            // Column 0 is edited with the transaction-type combo box built by BeanMethodPanel.
            table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(BeanMethodPanel.createTransactionTypeBox()));
            return new JScrollPane(table);
        }
        if(node instanceof MethodPermissionsNode)
        {
            MethodPermissionsNode methodNode = (MethodPermissionsNode)node;
            MethodPermissionTableModel model = new MethodPermissionTableModel(methodNode.getEjbPackage(), true);
            JTable table = new JTable(model);
            return new JScrollPane(table);
        }
        if(node instanceof MethodPermissionNode)
            try
            {
                MethodPermissionNode mpNode = (MethodPermissionNode)node;
                return new MethodPermissionPanel(mpNode.getPermission(), true);
            }
            catch(Throwable e)
            {
                e.printStackTrace();
                return null;
            }
        if(node instanceof ClientJarsNode)
        {
            ClientJarsNode cjNode = (ClientJarsNode)node;
            LinkedJarsTableModel model = new LinkedJarsTableModel(cjNode.getEjbPackage(), true);
            JTable table = new JTable(model);
            return new JScrollPane(table);
        }
        // Node types not tested above get no editor.
        return null;
    }

    // Loads a class by name; for an array type name the element type is returned unless isArrayClass is set
    static Class loadClass(String className, boolean isArrayClass)
    {
        try
        {
            // Example: [Lcom.dorbevel.client.earassembler.EARTreeNode; loads the array class, and
            // with isArrayClass false, getComponentType reduces it to EARTreeNode.
            Class arrayClass = Class.forName(className);
            if(!isArrayClass)
                arrayClass = arrayClass.getComponentType();
            return arrayClass;
        }
        catch(ClassNotFoundException e)
        {
            String message = e.getMessage();
            // The checked exception becomes an Error carrying the same message, so callers need no
            // throws clause.
            throw new NoClassDefFoundError(message);
        }
    }

    public DeploymentPanelFactory(ApplicationDeployer deployer)
    {
        this.deployer = deployer;
    }

    /**
     * Created on the first loaded jar node and reused afterwards.
     */
    public EJBJarPanel ejbJarPanel;
    protected ApplicationDeployer deployer;
    /**
     * Holds the EARTreeNode class after the first bean lookup and is shared by all instances.
     */
    static Class earTreeNodeArrayClass;
}
