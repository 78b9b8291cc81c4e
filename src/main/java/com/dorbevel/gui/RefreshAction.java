package com.dorbevel.gui;

import com.dorbevel.TickListener;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that calls tick on the given TickListener each time it fires.
 */
public class RefreshAction extends AbstractAction
{
  private TickListener refreshable;

  public void actionPerformed(ActionEvent event)
  {
    this.refreshable.tick();
  }

  public RefreshAction(String name, TickListener refreshable)
  {
    super(name);
    this.refreshable = refreshable;
  }
}
