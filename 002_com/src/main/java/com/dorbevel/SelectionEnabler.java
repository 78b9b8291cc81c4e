package com.dorbevel;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

/**
 * A very simple selection listener that enables the owner's action
 * button whenever the list selection changes.
 *
 */
class SelectionEnabler
  implements ListSelectionListener
{
  final DataSourcesPanel owner;
  public void valueChanged(ListSelectionEvent evt)
  {
    // The button is enabled on every change, deselection included. Nothing here disables it again.
    owner.actionButton.setEnabled(true);
  }

  SelectionEnabler(DataSourcesPanel dataSourcesPanel) {
    owner = dataSourcesPanel;
  }
}
