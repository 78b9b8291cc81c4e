/*
 * Table model listing the console's configured servers, one row per host, with an icon column and
 * a URL column. It reads the server list live on every call and registers with the configuration
 * so a "servers" property change refreshes the whole table.
 */
package com.dorbevel.gui.server;

import com.dorbevel.client.assembler.AssemblerPanel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.ImageIcon;
import javax.swing.table.AbstractTableModel;

public class HostTableModel extends AbstractTableModel
  implements PropertyChangeListener
{
  protected ServiceConsoleDocumentFrame console;

  public Object getValueAt(int rowIndex, int columnIndex)
  {
    if (columnIndex == 0) {
      return AssemblerPanel.iconRenderer.getPropertyIcon("host");
    }
    // Any column other than 0 shows the host's URL; the row index goes straight into the servers
    // list.
    return ((Host)this.console.getConfig().getServers().get(rowIndex)).getUrl();
  }

  public int getRowCount()
  {
    return this.console.getConfig().getServers().size();
  }

  public Class getColumnClass(int columnIndex)
  {
    if (columnIndex == 0) {
      return ImageIcon.class;
    }

    return String.class;
  }

  public int getColumnCount()
  {
    return 2;
  }

  public void propertyChange(PropertyChangeEvent evt) {
    if (evt.getPropertyName().equals("servers"))
      fireTableDataChanged();
  }

  public HostTableModel(ServiceConsoleDocumentFrame console)
  {
    this.console = console;
    console.getConfig().addChangeListener(this);
  }
}
