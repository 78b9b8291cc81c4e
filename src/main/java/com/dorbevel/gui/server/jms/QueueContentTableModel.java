/*
 * Table model over an array of JMS messages, with four columns: category, JMS type, content and
 * send time. setMessages replaces the whole array and notifies listeners. getValueAt classifies
 * each message by the JMS interface it implements and turns a JMSException into "...".
 */
package com.dorbevel.gui.server.jms;

import javax.jms.Message;
import javax.swing.table.AbstractTableModel;

public class QueueContentTableModel extends AbstractTableModel
{
  /**
   * Must be non-null, since getRowCount reads its length; null elements are allowed and shown as
   * "-".
   */
  private Message messages[];

  public String getColumnName(final int column)
  {
    switch (column)
    {
      case 0:
        return "Category";

      case 1:
        return "Type";

      case 2:
        return "Content";

      case 3:
        return "Sent";
    }
    return "";
  }

  public void setMessages(final Message[] messages)
  {
    this.messages = messages;
    fireTableDataChanged();
  }

  public int getColumnCount()
  {
    return 4;
  }

  public int getRowCount()
  {
    return messages.length;
  }

  public Object getValueAt(final int row, final int column)
  {
    final Message message = messages[row];
    if (message == null)
      return "-";

    try
    {
      switch (column)
      {
        case 0:
          // The first matching interface wins. A message that is none of the five shows "Generic".
          if (message instanceof javax.jms.ObjectMessage)
            return "Object";

          else
            if (message instanceof javax.jms.TextMessage)
              return "Text";

            else
              if (message instanceof javax.jms.StreamMessage)
                return "Stream";

              else
                if (message instanceof javax.jms.BytesMessage)
                  return "Bytes";

                else
                  if (message instanceof javax.jms.MapMessage)
                    return "Map";

                  else
                    return "Generic";

        case 1:
          return message.getJMSType();

        case 2:
          // Only object and text content is shown. String.valueOf turns a null object into "null",
          // and every other kind shows "...".
          if (message instanceof javax.jms.ObjectMessage)
            return String.valueOf(((javax.jms.ObjectMessage) message).getObject());
          else
            if (message instanceof javax.jms.TextMessage)
              return ((javax.jms.TextMessage) message).getText();
            else
              if (message instanceof javax.jms.StreamMessage)
                return "...";

              else
                if (message instanceof javax.jms.BytesMessage)
                  return "...";

                else
                  if (message instanceof javax.jms.MapMessage)
                    return "...";

                  else
                    return "...";

        case 3:
          // Formats the millisecond timestamp with the default locale's date-time style. Example:
          // 0 gives the start of 1970 in the local time zone.
          return java.text.SimpleDateFormat.getDateTimeInstance().format(new java.util.Date(message.getJMSTimestamp()));
      }
    }
    catch (final javax.jms.JMSException e)
    {
      return "...";
    }
    // Columns past 3 give "".
    return "";
  }

  private final void initComponents()
  {
    // The constructor then overwrites this with its argument, so passing null leaves the array
    // null and getRowCount throws.
    messages = new Message[0];
  }

  public QueueContentTableModel(final Message[] messages)
  {
    initComponents();

    this.messages = messages;
  }
}
