/*
 * Enables the data sources panel's remove button whenever its list selection changes, reaching the
 * button through the panel's static accessor; nothing here disables it again.
 */
package com.dorbevel;

import com.dorbevel.gui.server.DataSourcesPanel;

import javax.swing.event.ListSelectionEvent;
import javax.swing.event.ListSelectionListener;

public final class DataSourcesSelectionListener implements ListSelectionListener {
    final DataSourcesPanel panel;

    public final void valueChanged(ListSelectionEvent e) {
        DataSourcesPanel.getRemoveButton(this.panel).setEnabled(true);
    }

    public DataSourcesSelectionListener(DataSourcesPanel panel) {
        this.panel = panel;
    }
}
