package com.dorbevel.gui;

import com.dorbevel.Removable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that calls dispose on the given Removable when it fires.
 */
public class RemoveAction extends AbstractAction
{
  private Removable removable;

  public void actionPerformed(ActionEvent event)
  {
    this.removable.dispose();
  }

  public RemoveAction(String name, Removable removable)
  {
    super(name);
    this.removable = removable;
  }
}
