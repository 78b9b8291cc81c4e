/*
 * Presents the application descriptor's error-page entries as a three-column Swing table of status
 * code, exception type and path, and builds the JTable that edits them. Rows come from the
 * descriptor's getWelcomeFiles() list, cast to ErrorPageDescriptor. When the model is not
 * read-only, one extra blank row follows, and a write to that row creates a new entry that is
 * passed to addErrorPage. Status codes are shown as lines from statusLines via lookupStatusLine
 * and turned back into numbers by parseStatusCode, so both depend on every line starting with the
 * code followed by a space.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.ErrorPageDescriptor;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;
import javax.swing.table.TableColumnModel;
import javax.swing.table.TableModel;

public class ErrorPageTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  /**
   * Lines of the form "code (text)". They fill the column-0 combo box and also serve as the lookup
   * table for display, so the code-then-space prefix must stay.
   */
  public static final String[] statusLines;
  public static final String[] columnNames;
  private HttpApplicationDescriptor descriptor;
  /**
   * True for a read-only model: cells refuse edits and the blank add-row is left out.
   */
  boolean deployment;
  
  public String getColumnName(int column)
  {
    return columnNames[column];
  }
  
  public Object getValueAt(int row, int column)
  {
    // The row past the list is the blank add-row, shown empty in every column.
    if (row >= this.descriptor.getWelcomeFiles().size()) {
      return "";
    }
    ErrorPageDescriptor value = (ErrorPageDescriptor)this.descriptor.getWelcomeFiles().get(row);
    if (column == 0)
    {
      // Codes below 1, such as the -1 that a new entry starts with, show as blank rather than as a
      // number.
      if (value.getErrorCode() < 1) {
        return "";
      }
      String code = String.valueOf(value.getErrorCode());
      // For example, 404 becomes "404" and is shown as "404 (Not Found)".
      return lookupStatusLine(code);
    }
    if (column == 1) {
      return value.getExceptionType();
    }
    // Any column other than 0 and 1 reads the location.
    return value.getLocation();
  }
  
  public void setValueAt(Object aValue, int row, int column)
  {
    ErrorPageDescriptor value;    if (row >= this.descriptor.getWelcomeFiles().size()) {
      // An edit on the blank row starts from a fresh entry with code -1, no exception type and
      // location "/". It is added to the descriptor only after the field below is set.
      value = new ErrorPageDescriptor(-1, null, "/");
    } else {
      value = (ErrorPageDescriptor)this.descriptor.getWelcomeFiles().get(row);
    }
    if (column == 0)
    {
      try
      {
        // The combo text may be a full status line or a bare typed number: "404 (Not Found)" and
        // "404" both store 404.
        value.setErrorCode(parseStatusCode(aValue.toString()));
        fireTableCellUpdated(row, column);
      }
      catch (NumberFormatException e)
      {
        // Text that doesn't parse, e.g. "abc", stores -1, which getValueAt then shows as blank.
        value.setErrorCode(-1);
      }
    }
    else if (column == 1)
    {
      value.setExceptionType(aValue.toString());
    }
    else if (column == 2)
    {
      value.setLocation(aValue.toString());
    }
    if (row >= this.descriptor.getWelcomeFiles().size()) {
      this.descriptor.addErrorPage(value);
    }
    fireTableDataChanged();
  }
  
  public boolean isCellEditable(int row, int column)
  {
    return !this.deployment;
  }
  
  public int getRowCount()
  {
    // One extra row when editable: 3 entries give 4 rows, or 3 when read-only.
    return this.descriptor.getWelcomeFiles().size() + (1 - (this.deployment ? 1 : 0));
  }
  
  public int getColumnCount()
  {
    return 3;
  }
  
  public void propertyChange(PropertyChangeEvent evt)
  {
    fireTableDataChanged();
  }
  
  public ErrorPageTableModel(HttpApplicationDescriptor app, boolean readOnly)
  {
    this.deployment = readOnly;
    this.descriptor = app;
  }
  
  public static String lookupStatusLine(String status)
  {
    // The first entry whose code equals the given string wins. With no match the input is
    // returned unchanged, e.g. "418" stays "418".
    for (int i = 0; i < statusLines.length; i++) {
      // The appended space keeps a partial code from matching: "40" matches no line, while "404"
      // matches "404 (Not Found)".
      if (statusLines[i].startsWith(status + " ")) {
        return statusLines[i];
      }
    }
    return status;
  }
  
  public static int parseStatusCode(String statusLine)
    throws NumberFormatException
  {
    // Only the text before the first space is parsed. An empty string or a non-numeric prefix
    // raises NumberFormatException, which setValueAt catches.
    int index = statusLine.indexOf(' ');
    if (index < 0) {
      return Integer.parseInt(statusLine);
    }
    return Integer.parseInt(statusLine.substring(0, index));
  }
  
  public static JTable createErrorPageTable(HttpApplicationDescriptor app, boolean readOnly)
  {
    TableModel model = new ErrorPageTableModel(app, readOnly);
    JTable table = new JTable(model);
    // An editable combo lets the user pick a status line or type a code; the chosen text reaches
    // setValueAt and is reduced to its number there.
    JComboBox httpCodeComboBox = new JComboBox(new DefaultComboBoxModel(statusLines));
    
    httpCodeComboBox.setEditable(true);
    TableColumnModel columnModel = table.getColumnModel();
    
    columnModel.getColumn(0).setCellEditor(new DefaultCellEditor(httpCodeComboBox));
    return table;
  }
  
  static
  {
    statusLines = new String[] { "100 (Continue)", "101 (Switching Protocols)", "200 (OK)", "201 (Created)", "202 (Accepted)", "203 (Non Authoritative Information)", "204 (No Content)", "205 (Reset Content)", "206 (Partial Content)", "300 (Multiple Choices)", "301 (Moved Permanently)", "302 (Moved Temporarily)", "303 (See Other)", "304 (Not Modified)", "305 (Use Proxy)", "400 (Bad Request)", "401 (Unauthorized)", "402 (Payment Required)", "403 (Forbidden)", "404 (Not Found)", "405 (Method Not Allowed)", "406 (Not Acceptable)", "407 (Proxy Authentication Required)", "408 (Request Timeout)", "409 (Conflict)", "410 (Gone)", "411 (Length Required)", "412 (Precondition Failed)", "413 (Request Entity Too Large)", "414 (Request URI Too Long)", "415 (Unsupported Media Type)", "500 (Internal Server Error)", "501 (Not Implemented)", "502 (Bad Gateway)", "503 (Service Unavailable)", "504 (Gateway Timeout)", "505 (HTTP Version Not Supported)" };
    
    columnNames = new String[] { "Error Code", "Exception Type", "Path" };
  }
}
