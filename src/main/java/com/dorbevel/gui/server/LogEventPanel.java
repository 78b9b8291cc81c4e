/*
 * Builds a read-only vertical summary of one LogEvent: an optional type line, the formatted time,
 * the message, and a scrolling stack-trace area that appears only when the event carries a trace.
 * describeType is shared with the table model, so the table and the detail view use the same type
 * names.
 */
package com.dorbevel.gui.server;

import com.dorbevel.util.LogEvent;

import java.text.SimpleDateFormat;
import java.util.Date;

import javax.swing.BoxLayout;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

public class LogEventPanel extends JPanel
{
    /**
     * Maps the type codes 1 to 4 to display names; any other code, including 0 or a negative
     * value, reads "Unknown".
     */
    public static String describeType(int type)
    {
        switch(type)
        {
            case 1:
            {
                return "Normal";
            }

            case 2:
            {
                return "Warning";
            }

            case 3:
            {
                return "Error";
            }

            case 4:
            {
                return "Critical error";
            }

            default:
            {
                return "Unknown";
            }
        }
    }

    public LogEventPanel(LogEvent logevent, boolean showType)
    {
        // The lines stack vertically.
        setLayout(new BoxLayout(this, BoxLayout.Y_AXIS));
        if(showType)
            add(new JLabel((new StringBuffer()).append("Type: ").append(describeType(logevent.getType())).toString()));
        // The event time is treated as epoch milliseconds and formatted in the default locale's
        // date-time style.
        add(new JLabel((new StringBuffer()).append("Time: ").append(SimpleDateFormat.getDateTimeInstance().format(new Date(logevent.getTime()))).toString()));
        add(new JLabel((new StringBuffer()).append("Message: ").append(logevent.getMessage()).toString()));
        // The text area is always built, but it is added only when a trace exists, so events
        // without a trace show just the label lines.
        JTextArea jtextarea = new JTextArea(logevent.getStackTraceString() == null ? "" : logevent.getStackTraceString());
        if(logevent.getStackTraceString() != null)
            add(new JScrollPane(jtextarea));
        jtextarea.setEditable(false);
    }
}
