/*
 * Shows a table of log events above a button that opens a detail dialog for the selected row.
 * setEvents keeps its own reference to the array and passes the same array to the table model, so
 * a row index reported by the table is also a position in events. The dialog reuses LogEventPanel
 * with the type line hidden, and the dialog icon reflects the event's severity instead.
 */
package com.dorbevel.gui.server;

import com.dorbevel.ComponentUtils;
import com.dorbevel.client.assembler.AssemblerPanel;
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

public class LogEventsPanel extends JPanel
    implements ActionListener
{
    private JButton detailsButton;
    private LogEventTableModel logEventTableModel;
    /**
     * Kept alongside the model so actionPerformed can fetch the selected event by its row index.
     */
    private LogEvent events[];
    private JTable eventTable;

    public void setEvents(LogEvent[] alogevent)
    {
        events = alogevent;
        logEventTableModel.setEvents(alogevent);
    }

    public void actionPerformed(ActionEvent actionevent)
    {
        if(actionevent.getSource() == detailsButton && events != null)
        {
            // getSelectedRow returns -1 when nothing is selected, and the range check below turns
            // that case into a no-op.
            int row = eventTable.getSelectedRow();
            if(row >= 0 && row < events.length)
            {
                // Error and critical events get the error icon, warnings the warning icon, and
                // everything else information.
                int messageType = JOptionPane.INFORMATION_MESSAGE;
                switch(events[row].getType())
                {
                    case 3:
                    case 4:
                    {
                        messageType = JOptionPane.ERROR_MESSAGE;
                        break;
                    }

                    case 2:
                    {
                        messageType = JOptionPane.WARNING_MESSAGE;
                        break;
                    }

                    default:
                    {
                        messageType = JOptionPane.INFORMATION_MESSAGE;
                        break;
                    }
                }
                // Passing false hides the Type line; severity is shown only through the icon
                // chosen above.
                JOptionPane.showMessageDialog(this, new LogEventPanel(events[row], false), "Event Detail", messageType);
            }
        }
    }

    public LogEventsPanel()
    {
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        // Starts with an empty array so getRowCount works before any call to setEvents.
        logEventTableModel = new LogEventTableModel(new LogEvent[0]);
        // The icon comes from the assembler's shared icon renderer and is looked up by the
        // property name "zoom".
        detailsButton = ComponentUtils.createButton("Show event detail", AssemblerPanel.iconRenderer.getPropertyIcon("zoom"));
        JPanel jpanel = new JPanel();
        // The button row is laid out horizontally.
        jpanel.setLayout(new BoxLayout(jpanel, BoxLayout.X_AXIS));
        jpanel.add(detailsButton);
        jpanel.setBorder(BorderFactory.createEmptyBorder(3, 3, 3, 3));
        detailsButton.setToolTipText("Displays the details of the currently selected event");
        eventTable = new JTable(logEventTableModel);
        add(new JScrollPane(eventTable));
        add(jpanel);
        detailsButton.addActionListener(this);
    }
}
