/*
 * Base panel for one wizard step. It stacks its children vertically, reports its title as its
 * label, and keeps the wizard view that last registered with it. Its hasNext flag is reported by
 * isSelectable.
 */
package com.dorbevel.gui.wizard;

import com.dorbevel.ComponentView;
import com.dorbevel.TreeItem;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;

public abstract class AbstractWizardTask extends JPanel implements TreeItem
{
  private String title;
  private ComponentView wizard;
  private boolean hasNext;
  
  /**
   * Only one listener is kept, so a later registration replaces the earlier one.
   */
  public void addTreeItemListener(ComponentView itemListener) {
    this.wizard = itemListener;
  }
  
  public ComponentView getWizard() {
    return wizard;
  }
  
  public String getLabel() {
    return title;
  }
  
  public JComponent getComponent() {
    return this;
  }
  
  public boolean isSelectable() {
    return hasNext;
  }
  
  public boolean isExpandable() {
    return true;
  }

  public AbstractWizardTask(String title,boolean hasNext)
  {
    setLayout(new BoxLayout(this,BoxLayout.Y_AXIS));
    this.hasNext = hasNext;
    this.title = title;
  }
  
}
