/*
 * Carries a wizard status code, with the wizard's component as the AWT event target, the task
 * passed in as its argument and an id of -1.
 */
package com.dorbevel.gui.wizard;

import com.dorbevel.ComponentView;
import com.dorbevel.TreeItem;

import java.awt.Event;

public class WizardEvent extends Event
{
  private int status;
  
  public int getStatus() {
    return status;
  }
  
  public WizardEvent(ComponentView wizard,int status,TreeItem newState) {
    super(wizard.getComponent(),-1,newState);
    this.status = status;
  }
  
}
