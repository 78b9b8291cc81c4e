/*
 * Presents an array of LogEvents as a three-column Swing table of type name, formatted time and
 * message, reusing LogEventPanel.describeType for the type column. setEvents swaps in a new array
 * and notifies listeners so that an attached JTable refreshes.
 */
package com.dorbevel.gui.server;

import com.dorbevel.util.LogEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.table.AbstractTableModel;

public class LogEventTableModel extends AbstractTableModel
{
    private LogEvent[] events;

    public String getColumnName(int i)
    {
        switch(i)
        {
            case 0:
            {
                return "Type";
            }

            case 1:
            {
                return "Time";
            }

            case 2:
            {
                return "Message";
            }

            default:
            {
                return "";
            }
        }
    }

    public void setEvents(LogEvent[] alogevent)
    {
        events = alogevent;
        // Without this event an attached table would keep its old row count and its cached cell
        // values.
        fireTableDataChanged();
    }

    public int getColumnCount()
    {
        return 3;
    }

    public int getRowCount()
    {
        return events.length;
    }

    /**
     * Row i indexes the events array directly; a column index outside 0 to 2 yields an empty
     * string.
     */
    public Object getValueAt(int i, int j)
    {
        switch(j)
        {
            case 0:
            {
                return LogEventPanel.describeType(events[i].getType());
            }

            case 1:
            {
                return SimpleDateFormat.getDateTimeInstance().format(new Date(events[i].getTime()));
            }

            case 2:
            {
                return events[i].getMessage();
            }
        }
        return "";
    }

    /**
     * Unlike setEvents, the constructor fires no change event, because no table is listening yet.
     */
    public LogEventTableModel(LogEvent[] alogevent)
    {
        events = alogevent;
    }
}
