/*
 * Tree node placed under the given parent that does nothing but hold a JMS server interactor and
 * hand it back through getInteractor.
 */
package com.dorbevel;

import com.dorbevel.gui.server.jms.JMSServerInteractor;

import javax.swing.tree.TreeNode;

public class JmsServerPanel extends TreeNodeAdapter
{
    public JmsServerPanel(TreeNode parent, JMSServerInteractor interactor)
    {
        super(parent);
        this.interactor = interactor;
    }

    private JMSServerInteractor interactor;

    public JMSServerInteractor getInteractor() { return interactor; }
}
