/*
 * Shows an enterprise archive as a tree next to an edit form. _js rebuilds the tree model rooted
 * at an EARTreeNode, a security-roles table and an EARPanel from one archive, and the constructor
 * runs _js before _aa. _bxb and _gk reach the archive's nodes through that root.
 */
package com.dorbevel.client.earassembler;

import com.dorbevel._fv;
import com.dorbevel._ms;
import com.dorbevel.client.assembler.AssemblerPanel;
import com.dorbevel.client.assembler.SecurityRolesTableModel;
import com.dorbevel.server.deployment.EnterpriseArchive;

import java.io.IOException;

import javax.naming.Context;
import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TreeModelEvent;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;
import javax.swing.tree.TreePath;

public class EARAssemblerPanel extends AssemblerPanel implements TreeSelectionListener
{
  protected EnterpriseArchive    archive;
  protected JScrollPane          securityRolesScrollPane;
  protected JTable               securityRolesTable;
  protected EARPanel        archivePanel;

  /**
   * If _js throws InstantiationException, an error dialog is shown instead of propagating it, and
   * _aa is skipped.
   */
  public EARAssemblerPanel(EnterpriseArchive arc, boolean early) throws IOException
  {
    super(early);

    try
    {
      _js(arc);
      _aa();
    }
    catch (InstantiationException e)
    {
      JOptionPane.showMessageDialog(this, e.getMessage(), "Error loading archive", JOptionPane.ERROR_MESSAGE);
    }
  }

  public void _aa()
  {
    super._aa();
  }

  public void _js(EnterpriseArchive arc) throws InstantiationException, IOException
  {
    archive = arc;

    // _ms is bound to the tree first, then given the new model through _db, and fires a
    // structure-changed event on the root so the tree refreshes.
    _ms treeModelSupport = new _ms(tree);

    rootNode = new EARTreeNode(treeModelSupport, null, arc, null);
    treeModel = new DefaultTreeModel(rootNode);
    treeModelSupport._db(treeModel);
    tree.setModel(treeModel);
    tree.revalidate();

    treeModelSupport.treeStructureChanged(new TreeModelEvent((Object) rootNode, (TreePath) null));
    
    SecurityRolesTableModel securityRolesTableModel = new SecurityRolesTableModel(arc, false);
    
    securityRolesTable = new JTable(securityRolesTableModel);
    securityRolesScrollPane = new JScrollPane(securityRolesTable);

    // With early set to false, EARPanel builds no settings tabs; it is filled from arc and then
    // shown through _kl.
    archivePanel = new EARPanel(false);
    archivePanel._gf(arc);

    _kl(archivePanel, null);
  }

  protected _fv _lv()
  {
    return archive;
  }

  /**
   * The cast relies on _js having set rootNode to an EARTreeNode.
   */
  public EARTreeNode _bxb()
  {
    return (EARTreeNode) rootNode;
  }

  public void _gk(Context ctx)
  {
    ((EARTreeNode) rootNode)._gk(ctx);
  }
}
