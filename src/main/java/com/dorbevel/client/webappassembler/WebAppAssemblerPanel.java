/*
 * Shows a web-application descriptor in the assembler split pane as a tree plus a detail panel.
 * setArchive rebuilds everything for a new descriptor: the tree model rooted at a WebAppTreeNode,
 * a security-roles table, and a WebAppPanel loaded with the descriptor, which it then shows. The
 * constructor runs setArchive before laying out the split pane, and setNamingContext depends on
 * the root node that setArchive installs.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.SecurityRoleHolder;
import com.dorbevel.TreeModelChangeListener;
import com.dorbevel.WebAppTreeNode;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.assembler.SecurityRolesTableModel;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.io.IOException;

import javax.naming.Context;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultTreeModel;

public class WebAppAssemblerPanel
    extends AssemblerPanel
{
    protected HttpApplicationDescriptor archive;
    protected JScrollPane securityRolesScrollPane;
    protected JTable securityRolesTable;
    protected WebAppPanel archivePanel;

    public void layoutSplitPane()
    {
	super.layoutSplitPane();
    }

    public void setArchive(HttpApplicationDescriptor aHttpApplicationDescriptor)
	throws InstantiationException, IOException
    {
	archive = aHttpApplicationDescriptor;
        TreeModelChangeListener refresher = new TreeModelChangeListener(tree);
	rootNode = new WebAppTreeNode(refresher, null, aHttpApplicationDescriptor, false);
	treeModel = new DefaultTreeModel(rootNode);
        // The refresher must exist before the root node that takes it, and the model can only be
        // built from that node, so the model is attached to the refresher afterwards.
        refresher.setTreeModel(treeModel);

	tree.setModel(treeModel);
	tree.revalidate();

	SecurityRolesTableModel secTableModel = new SecurityRolesTableModel(aHttpApplicationDescriptor, false);
	securityRolesTable = new JTable(secTableModel);
	securityRolesScrollPane = new JScrollPane(securityRolesTable);

	archivePanel = new WebAppPanel(false);
	archivePanel.loadArchive(aHttpApplicationDescriptor);
	showComponent(archivePanel, null);
    }

    protected SecurityRoleHolder getSecurityRoles()
    {
	// The descriptor itself serves as the security-role holder.
	return archive;
    }

    /**
     * This relies on rootNode being the WebAppTreeNode that setArchive always installs.
     */
    public void setNamingContext(Context aContext)
    {
	((WebAppTreeNode) rootNode).bindContext(aContext);
    }

    public WebAppAssemblerPanel(HttpApplicationDescriptor aHttpApplicationDescriptor, boolean aDeployment)
	throws InstantiationException, IOException
    {
	super(aDeployment);
	setArchive(aHttpApplicationDescriptor);
	layoutSplitPane();
    }

}
