package com.dorbevel;

import com.dorbevel.gui.server.jms.JMSServerInteractor;

import javax.swing.tree.TreeNode;

/**
 * Tree node that exposes a JMSServerInteractor through getInteractor.
 */
public class JmsServerHolder extends TreeNodeAdapter {

  private JMSServerInteractor interactor;

  public JmsServerHolder (TreeNode parent, JMSServerInteractor interactor)
  {
    super(parent);
    this.interactor = interactor;
  }

  public JMSServerInteractor getInteractor ()
  {
    return interactor;
  }
}
