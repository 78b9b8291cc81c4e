/*
 * Wraps the name and description editor from DescribablePanel around a Dependent. In read-only
 * mode the description area cannot be edited. Focus loss is handled by the superclass, and item
 * events are ignored.
 */
package com.dorbevel.client.ejbassembler;

import com.dorbevel.gui.DescribablePanel;
import com.dorbevel.server.ejb.deployment.Dependent;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JScrollPane;

public class DependentPanel
  extends DescribablePanel
  implements ItemListener, FocusListener
{
  private Dependent dependent;

  public void focusGained(FocusEvent e)
  {
  }

  public void focusLost(FocusEvent e)
  {
    super.focusLost(e);
  }

  public void itemStateChanged(ItemEvent e)
  {
  }

  public DependentPanel(Dependent dependent, boolean readOnly)
  {
    // The description area is inherited from DescribablePanel and is placed here in a scroll pane.
    super(dependent, null, "Name", "Description", readOnly, ! readOnly);
    this.dependent      = dependent;
    if (readOnly)
      descriptionArea.setEditable(false);
    add(new JScrollPane(descriptionArea));
  }

}
