/*
 * Keeps the HostTreeNode given at construction and, on every firing, hands all work to that node's
 * reconnect method; the action itself holds no connection state.
 */
package com.dorbevel.gui.server;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Menu action that retries the owning host's connection.
 */
final class ReconnectHostAction extends AbstractAction
{
  final HostTreeNode owner;

  public final void actionPerformed(ActionEvent e)
  {
    this.owner.reconnect();
  }

  ReconnectHostAction(HostTreeNode owner, String name)
  {
    super(name);

    this.owner = owner;
  }
}
