/*
 * Table model for a web application's error pages, one row per entry in descriptor._vx(), with
 * columns for status code, exception type and path. Unless deployment is set, an extra blank row
 * at the end lets the user add an entry: writing any cell of it builds a new _ng and appends it
 * through _pd. Status codes are shown as labels from _dp and parsed back to an int with _vv. _vw
 * wires that list into an editable combo box for the code column.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel._ng;
import com.dorbevel.server.http.deployment.HttpApplicationDescriptor;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class ErrorPageTableModel extends AbstractTableModel implements
        PropertyChangeListener {
    /**
     * Choices for the code column's combo box; _vu shows a stored code as the first entry here
     * that starts with its digits.
     */
    public final static String[] _dp = { "100 (Continue)",
            "101 (Switching Protocols)", "200 (OK)", "201 (Created)",
            "202 (Accepted)", "203 (Non Authoritative Information)",
            "204 (No Content)", "205 (Reset Content)", "206 (Partial Content)",
            "300 (Multiple Choices)", "301 (Moved Permanently)",
            "302 (Moved Temporarily)", "303 (See Other)",
            "304 (Not Modified)", "305 (Use Proxy)", "400 (Bad Request)",
            "401 (Unauthorized)", "402 (Payment Required)", "403 (Forbidden)",
            "404 (Not Found)", "405 (Method Not Allowed)",
            "406 (Not Acceptable)", "407 (Proxy Authentication Required)",
            "408 (Request Timeout)", "409 (Conflict)", "410 (Gone)",
            "411 (Length Required)", "412 (Precondition Failed)",
            "413 (Request Entity Too Large)", "414 (Request URI Too Long)",
            "415 (Unsupported Media Type)", "500 (Internal Server Error)",
            "501 (Not Implemented)", "502 (Bad Gateway)",
            "503 (Service Unavailable)", "504 (Gateway Timeout)",
            "505 (HTTP Version Not Supported)" };

    public final static String[] _ce = { "Error Code",
            "Exception Type", "Path" };

    private HttpApplicationDescriptor descriptor;
    /**
     * When true, every cell is read-only and the blank entry row is left out.
     */
    boolean deployment;

    public ErrorPageTableModel(HttpApplicationDescriptor descriptor,
            boolean deployment) {
        this.deployment = deployment;
        this.descriptor = descriptor;
    }

    public String getColumnName(int column) {
        return _ce[column];
    }

    public Object getValueAt(int row, int column) {
        // Rows at or past the list size are the blank entry row.
        if (row >= descriptor._vx().size())
            return "";

        _ng pathParameter = (_ng) descriptor
                ._vx().get(row);

        if (column == 0) {
            // Codes below 1, such as the -1 stored for unparseable input, show as empty; a stored
            // 404 shows as "404 (Not Found)".
            if (pathParameter._vy() < 1)
                return "";
            else
                return _vu(String.valueOf(pathParameter
                        ._vy()));
        } else if (column == 1)
            return pathParameter._vz();
        else
            return pathParameter._iz();
    }

    public void setValueAt(Object o, int row, int column) {
        _ng pathParameter;

        // The blank row gets a fresh entry with code -1, no exception type and path "/"; it is
        // appended further down, after the edited field is set.
        if (row >= descriptor._vx().size())
            pathParameter = new _ng(-1, null, "/");
        else
            pathParameter = (_ng) descriptor._vx()
                    .get(row);

        if (column == 0) {
            try {
                // "404 (Not Found)" parses to 404; text such as "abc" throws and leaves -1, which
                // getValueAt then shows as empty.
                pathParameter._wa(_vv(o.toString()));
                fireTableCellUpdated(row, column);
            } catch (NumberFormatException e) {
                pathParameter._wa(-1);
            }
        } else if (column == 1)
            pathParameter._wb(o.toString());
        else if (column == 2)
            pathParameter._lm(o.toString());

        // Same size check as above; it still holds for the blank row because nothing has been
        // appended yet.
        if (row >= descriptor._vx().size())
            descriptor._pd(pathParameter);

        // A full refresh rather than a cell update, since appending an entry changes the row
        // count.
        fireTableDataChanged();
    }

    public boolean isCellEditable(int row, int column) {
        return !deployment;
    }

    public int getRowCount() {
        return descriptor._vx().size() + (deployment ? 0 : 1);
    }

    public int getColumnCount() {
        return 3;
    }

    public void propertyChange(PropertyChangeEvent e) {
        fireTableDataChanged();
    }

    /**
     * Linear scan of _dp by prefix; a code with no entry, such as "999", is returned unchanged.
     */
    public static String _vu(String code) {
        for (int i = 0; i < _dp.length; i++) {
            if (_dp[i].startsWith(code))
                return _dp[i];
        }

        return code;
    }

    /**
     * Reads the digits before the first space, so both "404" and "404 (Not Found)" give 404; empty
     * or non-numeric text throws NumberFormatException.
     */
    public static int _vv(String value) throws NumberFormatException {
        int index = value.indexOf(' ');

        if (index < 0)
            return Integer.parseInt(value);
        else
            return Integer.parseInt(value.substring(0, index));
    }

    /**
     * Builds a table on a new model and makes column 0 an editable combo box, so a code can be
     * picked from _dp or typed.
     */
    public static JTable _vw(
            HttpApplicationDescriptor application, boolean deployment) {
        JTable errorCodeTable = new JTable(new ErrorPageTableModel(application,
                deployment));
        JComboBox comboBox = new JComboBox(
                new DefaultComboBoxModel(_dp));
        comboBox.setEditable(true);
        errorCodeTable.getColumnModel().getColumn(0).setCellEditor(
                new DefaultCellEditor(comboBox));

        return errorCodeTable;
    }
}
