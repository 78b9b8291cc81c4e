/*
 * Shows one web application's descriptor in the inherited assembler layout. _js builds a tree
 * rooted at an _nb over the descriptor, a security-roles table and a WebAppPanel, and passes that
 * WebAppPanel to _kl. The constructor runs _js before _aa, and _js can be called again later to
 * swap in another descriptor.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel._fv;
import com.dorbevel._ms;
import com.dorbevel._nb;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.assembler.SecurityRolesTableModel;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.io.IOException;

import javax.naming.Context;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.tree.DefaultTreeModel;

public class WebAppAssemblerPanel extends AssemblerPanel {
    protected HttpApplicationDescriptor archive;
    protected JScrollPane securityRolesScrollPane;
    protected JTable securityRolesTable;
    protected WebAppPanel archivePanel;

    @SuppressWarnings({"unchecked", "rawtypes"})
	public WebAppAssemblerPanel(HttpApplicationDescriptor archive, boolean deployment) throws InstantiationException, IOException {
        super(deployment);
        _js(archive);
        _aa();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
	public void _aa() {
        super._aa();
    }

    @SuppressWarnings({"unchecked", "rawtypes"})
	public void _js(HttpApplicationDescriptor archive) throws InstantiationException, IOException {
        this.archive = archive;

        // this.tree must already exist once the superclass constructor returns; each call replaces
        // the root node and the model rather than editing the old ones.
        _ms treeHelper = new _ms(this.tree);
        rootNode = new _nb(treeHelper, null, archive, false);
        treeModel = new DefaultTreeModel(rootNode);
        treeHelper._db(treeModel);

        this.tree.setModel(treeModel);
        this.tree.revalidate();

        SecurityRolesTableModel secModel = new SecurityRolesTableModel(archive, false);
        this.securityRolesTable = new JTable(secModel);
        this.securityRolesScrollPane = new JScrollPane(this.securityRolesTable);
        this.archivePanel = new WebAppPanel(false);
        this.archivePanel._gf(archive);

        _kl(this.archivePanel, null);
    }

    protected _fv _lv() {
        return this.archive;
    }

    /**
     * The cast holds because _js always sets rootNode to an _nb.
     */
    public void _gk(Context context) {
        ((_nb) this.rootNode)._gk(context);
    }
}
