/*
 * Shows an EJB jar deployment as a navigation tree with an EjbJarEditPanel on the right. setup
 * reads the deployment from the manager, builds the tree model under an EjbJarNode root, creates a
 * security-roles table over the descriptor and shows the edit panel. The constructor runs setup
 * before initView.
 */
package com.dorbevel;

import java.io.IOException;

import javax.naming.Context;
import javax.swing.JScrollPane;
import javax.swing.JTable;
import javax.swing.event.TreeSelectionListener;
import javax.swing.tree.DefaultTreeModel;

public class TableTreePanel extends DetailTreePanel implements TreeSelectionListener {
  protected EjbJarDescriptor descriptor;
  protected JScrollPane scrollPane;
  protected JTable table;
  protected EjbJarEditPanel detailPanel;

  public void setup(EjbDeploymentManager deploymentManager) throws InstantiationException, IOException {
    descriptor = deploymentManager.getDeployment();

    // Cleared first, so an exception later in setup leaves no earlier panel referenced.
    detailPanel = null;

    // The listener is bound to the tree first and given the model once that has been built from
    // the root.
    TreeModelChangeListener l = new TreeModelChangeListener(tree);
    rootNode = new EjbJarNode(l,null,deploymentManager, "<unknown>", false);
    treeModel = new DefaultTreeModel(rootNode);
    l.setTreeModel(treeModel);
    tree.setModel(treeModel);
    tree.revalidate();

    SecurityRolesTableModel tableModel = new SecurityRolesTableModel(descriptor, false);
    table = new JTable(tableModel);
    scrollPane = new JScrollPane(table);

    detailPanel = new EjbJarEditPanel(false);
    detailPanel.setArchive(descriptor);
    showRightComponent(detailPanel, null);
  }

  public TableTreePanel(EjbDeploymentManager deploymentManager, boolean useCustomNavigator) throws InstantiationException, IOException {
    super(useCustomNavigator);
    setup(deploymentManager);
    initView();
  }

  /**
   * The deployment descriptor itself serves as the role set.
   */
  protected EntryListenable getRoleSet() {
    return descriptor;
  }

  public void initView() {
    super.initView();
  }

  /**
   * Relies on the root built in setup being an EjbJarNode; the cast throws otherwise.
   */
  public void setNamingContext(Context jndi) {
    ((EjbJarNode) rootNode).setNamingContext(jndi);
  }
}
