/*
 * Shows an application client archive as a navigation tree with an ApplicationClientPanel on the
 * right. setContext rebuilds the tree model and the detail panel for a new archive, and
 * setJndiContext pushes a naming context into the root node.
 */
package com.dorbevel;

import javax.naming.Context;
import javax.swing.JPanel;
import javax.swing.tree.DefaultTreeModel;

public class NamingTreePanel2 extends DetailTreePanel {
  protected ApplicationClientArchive context;
  protected JPanel panel;

  public NamingTreePanel2(ApplicationClientArchive root, boolean useCustomNavigator) {
    super(useCustomNavigator);
    setContext(root);
    initView();
  }

  public void setContext(ApplicationClientArchive root) {
    this.context = root;
    // The listener is created with the tree before the model exists and is handed the model right
    // after, before the tree is switched to it.
    TreeModelChangeListener l = new TreeModelChangeListener(tree);
    rootNode = new ApplicationClientTreeNode2(l,null,root,root.getContext(),null,false);
    treeModel = new DefaultTreeModel(rootNode);
    l.setTreeModel(treeModel);
    tree.setModel(treeModel);
    tree.revalidate();
    panel = new ApplicationClientPanel(root,null,false);
    showRightComponent(panel,null);
  }

  public void setJndiContext(Context jndi) {
    // Relies on the root having been built by setContext as an ApplicationClientTreeNode2; the
    // cast throws otherwise.
    ApplicationClientTreeNode2 ejb = (ApplicationClientTreeNode2)rootNode;
    ejb.updateContext(jndi);
  }

}
