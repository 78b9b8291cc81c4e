/*
 * Shows a naming context's contents in one table. The table's model is created on the first
 * setContainer call and pointed at the new container on later calls.
 */
package com.dorbevel;

import com.dorbevel.naming.ContextContainer;

import javax.swing.BoxLayout;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class ContextTablePanel extends JPanel
{
  private ContextContainerTableModel model;
  private JScrollPane tableScrollPane;

  public ContextTablePanel()
  {
    this.setLayout(new BoxLayout(this,
                            BoxLayout.Y_AXIS));
  }

  public void setContainer ( ContextContainer ctx )
  {
    if (this.tableScrollPane == null)
    {
      this.model = new ContextContainerTableModel();
      this.model.setContextContainer(ctx);

      JTable table = new JTable(this.model);
      this.tableScrollPane = new JScrollPane(table);
      this.add(this.tableScrollPane);
    }
    else
    {
      // Reuses the existing model, so the table and scroll pane are not added to the panel a
      // second time.
      this.model.setContextContainer(ctx);
    }
  }

}
