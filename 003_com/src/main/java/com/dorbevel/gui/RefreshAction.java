package com.dorbevel.gui;

import com.dorbevel.Refreshable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that calls tick on the given Refreshable each time it fires.
 */
public class RefreshAction extends AbstractAction
{
  private Refreshable refreshable;

  public void actionPerformed(ActionEvent event)
  {
    this.refreshable.tick();
  }

  public RefreshAction(String name, Refreshable refreshable)
  {
    super(name);
    this.refreshable = refreshable;
  }
}
