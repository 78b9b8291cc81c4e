package com.dorbevel.gui.server;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action that retries the owning host's connection.
 */
final class HostTreeNode$1 extends AbstractAction
{
  final HostTreeNode owner;

  public final void actionPerformed(ActionEvent e)
  {
    this.owner.reconnect();
  }

  HostTreeNode$1(HostTreeNode owner, String name)
  {
    super(name);

    this.owner = owner;
  }
}
