/*
 * Holds a single-column table of a naming container's entries. The first setContainer call creates
 * the model and table and adds them. Later calls only point the existing model at the new
 * container, so the panel stays empty until the first call.
 */
package com.dorbevel.gui.naming;

import com.dorbevel.naming.ContextContainer;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ContextListPanel extends JPanel
{
  private ContextTableModel tableModel;
  private JScrollPane scrollPane;

  public ContextListPanel()
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
  }

  public void setContainer(ContextContainer value)
  {
    if (scrollPane==null)
    {
      tableModel = new ContextTableModel();
      // The model gets its container before the JTable is built over it, because the model's row
      // getters read from the container.
      tableModel.setContainer(value);
      JTable table = new JTable(tableModel);

      scrollPane = new JScrollPane(table);

      add(scrollPane);
    }
    else
      tableModel.setContainer(value);
  }
}
