package com.dorbevel;

import com.dorbevel.gui.wizard.WizardEvent;

/**
 * A WizardListener must implement this very simple interface.
 */
public interface WizardListener
{
  /**
   * Called when a wizard event occurs.
   *
   * @param  event  the wizard event
   */
  void onWizardEvent (WizardEvent event);
}
