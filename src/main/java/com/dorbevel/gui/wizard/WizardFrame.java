/*
 * Top-level window for a wizard. It registers itself as the wizard's listener, uses the wizard's
 * component as its content pane and takes the current task's label as its title. It closes itself
 * on statuses 1 and 3 and updates its title on status 2.
 */
package com.dorbevel.gui.wizard;

import com.dorbevel.ComponentView;
import com.dorbevel.WizardListener;

import javax.swing.JFrame;

public class WizardFrame extends JFrame implements WizardListener
{
  private ComponentView wizard;
  
  // status 1: cancelled, 3: finished, 2: moved to the next task
  public void onEvent(WizardEvent event) {
    if (event.getStatus() == 1) {
      dispose();
    }else if (event.getStatus() == 3) {
      dispose();
    }else if (event.getStatus() == 2) {
      setTitle(wizard.getState().getLabel());
    }
  }
    
  public WizardFrame(ComponentView wizard) {
    super();
    this.wizard = wizard;
    wizard.addListener(this);
    setTitle(wizard.getState().getLabel());
    setContentPane(wizard.getComponent());
  }
}
