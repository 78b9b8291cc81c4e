/*
 * Panel that gives a table backed by a ListTableModel up to three buttons and listens to each one
 * it is given. Add asks for a value and writes it into the model's last row. Configure asks for a
 * new first-column value for the selected row. Remove clears each selected row by setting its
 * first column to an empty string. All three work only through the model's setValueAt, and an
 * empty or cancelled dialog answer changes nothing.
 */
package com.dorbevel.gui;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JTable;

public class ListTableModelButtonPanel
  extends JPanel
  implements ActionListener
{
  private JButton addButton;
  private JButton configureButton;
  private JButton removeButton;
  private String addItemLabel;
  private String addItemTitle;
  private String configureItemLabel;
  private String configureItemTitle;
  /**
   * The model is the table's model as it was at construction, cast once, so a model set on the
   * table later is not seen here.
   */
  private JTable table;
  private ListTableModel model;

  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();

    if (source == this.addButton)
      promptAdd();
    else if (source == this.configureButton) {
      // getSelectedRow returns -1 when nothing is selected, and Configure then does nothing.
      if (this.table.getSelectedRow() >= 0)
        promptConfigure(this.table.getSelectedRow());
    }
    else if (source == this.removeButton) {
      // Remove from the bottom up so earlier indices stay valid
      int[] rows = this.table.getSelectedRows();
      for (int i = rows.length - 1; i >= 0; --i)
        removeRows(rows[i], 1);
    }
  }

  protected void promptAdd()
  {
    // A cancelled or empty answer changes nothing. Otherwise the value is written into the last
    // row.
    String value = JOptionPane.showInputDialog(this.table, this.addItemLabel, this.addItemTitle, JOptionPane.QUESTION_MESSAGE);

    if ((value != null) && (value.length() != 0))
      this.model.setValueAt(value, this.model.getRowCount() - 1, 0);
  }

  protected void promptConfigure(int row)
  {
    // The dialog opens prefilled with the row's current first-column value; this overload returns
    // Object, hence the cast, and null on cancel.
    String value = (String)JOptionPane.showInputDialog(this.table, 
      this.configureItemLabel, this.configureItemTitle, 
      JOptionPane.QUESTION_MESSAGE, null, null, this.model.getValueAt(row, 0));

    // Cancel or an empty answer leaves the row as it was.
    if ((value != null) && (value.length() != 0))
      this.model.setValueAt(value, row, 0);
  }

  /**
   * Each pass clears the same index, so row 4 with count 2 removes what were rows 4 and 5.
   */
  protected void removeRows(int row, int count)
  {
    // Clearing a row removes it, so the following rows move up to the same index
    for (int i = 0; i < count; ++i)
      this.model.setValueAt("", row, 0);
  }

  private void initFields()
  {
    // The dialog titles repeat the label text.
    this.addItemLabel = "Enter value to add";
    this.addItemTitle = "Enter value to add";
    this.configureItemLabel = "Enter new value";
    this.configureItemTitle = "Enter new value";
  }

  /**
   * The table's model must be a ListTableModel or the cast below throws ClassCastException; a null
   * button is neither listened to nor added to the panel.
   */
  public ListTableModelButtonPanel(JTable table, JButton addButton, JButton configureButton, JButton removeButton)
  {
    initFields();

    this.table = table;
    this.model = ((ListTableModel)table.getModel());
    this.addButton = addButton;
    this.configureButton = configureButton;
    this.removeButton = removeButton;

    if (addButton != null) {
      addButton.addActionListener(this);
      add(addButton);
    }

    if (configureButton != null) {
      configureButton.addActionListener(this);
      add(configureButton);
    }

    if (removeButton != null) {
      removeButton.addActionListener(this);
      add(removeButton);
    }
  }
}
