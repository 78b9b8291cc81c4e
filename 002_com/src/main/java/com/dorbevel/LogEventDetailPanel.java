/*
 * Lists log events in a table and, on a button press, opens a modal dialog with the selected
 * event's detail. setEvents feeds the same array to both the local field and the table model. The
 * button handler indexes that array by the selected table row, so row order and array order must
 * match. The dialog icon depends on the event's type.
 */
package com.dorbevel;

import com.dorbevel.gui.server.LogEventTableModel;
import com.dorbevel.util.LogEvent;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import javax.swing.BorderFactory;
import javax.swing.BoxLayout;
import javax.swing.JButton;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTable;

public class LogEventDetailPanel extends JPanel implements ActionListener
{
  private JTable eventTable;
  private LogEventTableModel tableModel;
  /**
   * This is null until setEvents is first called, and clicks are ignored while it is null.
   */
  private LogEvent[] events;
  private JButton showDetailButton ;

  public void setEvents(LogEvent[] events)
  {
    this.events = events;
    tableModel.setEvents(events);
  }


  public LogEventDetailPanel()
  {
    setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));

    tableModel = new LogEventTableModel(new LogEvent[0]);

    showDetailButton = UiUtil.createButton("Show event detail",
                       DetailTreePanel.IconSet.getIcon ("zoom"));
    JPanel buttonPanel = new JPanel();
    buttonPanel.setLayout(new BoxLayout(buttonPanel, BoxLayout.X_AXIS));
    buttonPanel.add(showDetailButton);
    buttonPanel.setBorder(BorderFactory.createEmptyBorder(3,3,3,3));

    showDetailButton.setToolTipText("Displays the details of the currently selected event");

    eventTable = new JTable(tableModel);

    add(new JScrollPane(eventTable));

    add(buttonPanel);

    showDetailButton.addActionListener(this);
  }

  public void actionPerformed(ActionEvent event)
  {
    Object source = event.getSource();

    if (source == showDetailButton &&
        events != null)
    {
      // getSelectedRow returns -1 when nothing is selected, and the range check below turns that
      // into a no-op.
      int selectedRow = eventTable.getSelectedRow();
      if (selectedRow<0 ||
          selectedRow>=events.length)
      {
        return;
      }

      String title = "Event Detail";

      int messageType = JOptionPane.INFORMATION_MESSAGE;

      // Type 2 gives a warning dialog, types 3 and 4 give an error dialog, and every other type
      // keeps the information icon.
      switch (events[selectedRow].getType())
      {
        case 2 :
          messageType = JOptionPane.WARNING_MESSAGE;
          break;

        case 3 :
        case 4 :
          messageType = JOptionPane.ERROR_MESSAGE;
          break;
      }



      // The call blocks until the dialog is closed, and the detail view is built fresh for each
      // click.
      JOptionPane.showMessageDialog(this,
                                      new LogEventPanel(events[selectedRow],
                                                        false)
                                    ,title, messageType);

    }
  }
}
