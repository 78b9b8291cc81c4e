/*
 * Base page for a wizard-style host. It lays its children out in a vertical box, shows its title
 * as the label and reports its required flag as the selection state. It stores the host so
 * subclasses can reach it through getWizard.
 */
package com.dorbevel;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class ConfigPanel
  extends JPanel
  implements ViewComponent
{
  private String title;
  private boolean required;

  public ConfigPanel(String title, boolean required)
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
    this.required = required;
    this.title = title;
  }

  public abstract ViewComponent getNext();


  private ViewHost wizard;

  public void setViewHost(ViewHost wizard)
  {
    this.wizard = wizard;
  }

  public ViewHost getWizard()
  {
    return wizard;
  }

  public JComponent getComponent()
  {
    return this;
  }

  public boolean isComplete()
  {
    return true;
  }

  public boolean isSelected()
  {
    return required;
  }

  public String getLabel()
  {
    return title;
  }

}
