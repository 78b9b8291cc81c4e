/*
 * Callback that receives each WizardEvent through onEvent.
 */
package com.dorbevel;

import com.dorbevel.gui.wizard.WizardEvent;

public abstract interface WizardListener
{
  public abstract void onEvent(WizardEvent event);
}
