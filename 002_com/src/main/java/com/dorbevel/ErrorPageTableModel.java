/*
 * Table model for a web application's error pages, with error code, exception type and path
 * columns, plus a factory for a table that uses it. createErrorPageTable puts an editable combo of
 * status-code labels on the first column. setValueAt turns the chosen label back into a number
 * with parseErrorCode. Writing a cell past the last page creates a new page and adds it to the
 * application. The constructor does not subscribe to property changes, so propertyChange runs only
 * if a caller registers the model.
 */
package com.dorbevel;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.DefaultCellEditor;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JComboBox;
import javax.swing.JTable;
import javax.swing.table.AbstractTableModel;

public class ErrorPageTableModel extends AbstractTableModel implements PropertyChangeListener {
    /**
     * Labels offered in the error-code combo. Each one begins with the number that parseErrorCode
     * reads out.
     */
    public final static String[] STATUS_CODES = {"100 (Continue)",
            "101 (Switching Protocols)",
            "200 (OK)",
            "201 (Created)",
            "202 (Accepted)",
            "203 (Non Authoritative Information)",
            "204 (No Content)",
            "205 (Reset Content)",
            "206 (Partial Content)",
            "300 (Multiple Choices)",
            "301 (Moved Permanently)",
            "302 (Moved Temporarily)",
            "303 (See Other)",
            "304 (Not Modified)",
            "305 (Use Proxy)",
            "400 (Bad Request)",
            "401 (Unauthorized)",
            "402 (Payment Required)",
            "403 (Forbidden)",
            "404 (Not Found)",
            "405 (Method Not Allowed)",
            "406 (Not Acceptable)",
            "407 (Proxy Authentication Required)",
            "408 (Request Timeout)",
            "409 (Conflict)",
            "410 (Gone)",
            "411 (Length Required)",
            "412 (Precondition Failed)",
            "413 (Request Entity Too Large)",
            "414 (Request URI Too Long)",
            "415 (Unsupported Media Type)",
            "500 (Internal Server Error)",
            "501 (Not Implemented)",
            "502 (Bad Gateway)",
            "503 (Service Unavailable)",
            "504 (Gateway Timeout)",
            "505 (HTTP Version Not Supported)"};
	private final static String[] COLUMN_NAMES = new String[]{"Error Code", "Exception Type", "Path"};
	private WebAppConfig2 webApp;
	boolean readOnly;

	/**
	 * Reads the text before the first space. "404 (Not Found)" gives 404, and a bare "404" typed
	 * into the combo also gives 404. Text such as "abc" throws NumberFormatException.
	 */
	static public int parseErrorCode(String errorCode) throws NumberFormatException {
		int space = errorCode.indexOf(' ');
		if (space < 0)
			return Integer.parseInt(errorCode);
		else
			return Integer.parseInt(errorCode.substring(0, space));
	}

	public ErrorPageTableModel(WebAppConfig2 webApp, boolean readOnly) {
		this.readOnly = readOnly;
		this.webApp = webApp;
	}

	public String getColumnName(int column) {
		return COLUMN_NAMES[column];
	}

	public boolean isCellEditable(int row, int col) {
		return !this.readOnly;
	}

	public void propertyChange(PropertyChangeEvent evt) {
		this.fireTableDataChanged();
	}

	public void setValueAt(Object value, int rowIndex, int columnIndex) {
		ErrorPage errorPage;
		if (rowIndex >= this.webApp.getErrorPages().size()) {
			// A new page starts with error code -1 and path "/" until the edited column overwrites
			// one of them.
			errorPage = new ErrorPage(-1, null, "/");
		} else {
			errorPage = (ErrorPage) this.webApp.getErrorPages().get(rowIndex);
		}

		if (columnIndex == 0) {
			// An unparseable code is stored as -1 with no cell-update event. The full-table event
			// at the end still redraws it.
			try {
				errorPage.setErrorCode(parseErrorCode(value.toString()));
				this.fireTableCellUpdated(rowIndex, columnIndex);
			} catch (NumberFormatException e) {
				errorPage.setErrorCode(-1);
			}
		} else if (columnIndex == 1) {
			errorPage.setExceptionType(value.toString());
		} else if (columnIndex == 2) {
			errorPage.setLocation(value.toString());
		}

		// A page built for an index past the end is added here, after its field has been set.
		if (rowIndex >= webApp.getErrorPages().size()) {
			this.webApp.addErrorPage(errorPage);
		}
		// Refreshes every row, so a newly added page shows up as well.
		this.fireTableDataChanged();
	}

	static public JTable createErrorPageTable(WebAppConfig2 webApp, boolean readOnly) {
		JTable table = new JTable(new ErrorPageTableModel(webApp, readOnly));
		JComboBox errorCombo = new JComboBox(new DefaultComboBoxModel(STATUS_CODES));
		errorCombo.setEditable(true);
		// Because the combo is editable, the user can type a code that is not in the list.
		// parseErrorCode still accepts it if it starts with digits.
		table.getColumnModel().getColumn(0).setCellEditor(new DefaultCellEditor(errorCombo));
		return table;
	}
}
