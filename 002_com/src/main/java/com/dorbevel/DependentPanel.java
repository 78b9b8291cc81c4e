/*
 * Editor panel for one DependentDescriptor, built on ItemEditorPanel with Name and Description
 * labels and the inherited description area placed in a scroll pane.
 */
package com.dorbevel;

import java.awt.event.FocusEvent;
import java.awt.event.FocusListener;
import java.awt.event.ItemEvent;
import java.awt.event.ItemListener;

import javax.swing.JScrollPane;

public class DependentPanel extends ItemEditorPanel implements ItemListener, FocusListener {
  private DependentDescriptor dep;

  public DependentPanel(DependentDescriptor dep, boolean readOnly) {

    // The final flag passed to ItemEditorPanel is the inverse of readOnly.
    super(dep, null, "Name", "Description", readOnly, !readOnly);

    this.dep = dep;

    // Read-only mode also locks the inherited description area directly.
    if (readOnly)
      descriptionArea.setEditable(false);

    add(new JScrollPane(descriptionArea));
  }

  public void itemStateChanged(ItemEvent event) {
  }

  public void focusLost(FocusEvent e) {
    // Focus loss is handled entirely by ItemEditorPanel.
    super.focusLost(e);
  }

  public void focusGained(FocusEvent e) {
  }
}
