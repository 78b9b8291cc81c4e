package com.dorbevel.gui;

import com.dorbevel.Disposable;

import java.awt.event.ActionEvent;

import javax.swing.AbstractAction;

/**
 * Action that calls dispose on the given Disposable when it fires.
 */
public class RemoveAction extends AbstractAction
{
  private Disposable removable;

  public void actionPerformed(ActionEvent event)
  {
    this.removable.dispose();
  }

  public RemoveAction(String name, Disposable removable)
  {
    super(name);
    this.removable = removable;
  }
}
