package com.dorbevel;

import com.dorbevel.gui.server.jms.JMSServerInteractor;

/**
 * Tree node that gives access to its JMS server interactor.
 */
public class JmsServerPanel extends TreeNodeAdapter
{
    private JMSServerInteractor interactor;

    public JMSServerInteractor getInteractor() { return interactor; }
}
