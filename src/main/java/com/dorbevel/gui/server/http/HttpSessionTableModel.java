/*
 * Read-only table model of session IDs and users, held as a String[][] fetched from the
 * administrator's getSessionIDs. Each row is read as the id at index 0 and the user at index 1.
 * refresh replaces the whole array and fires a full data change.
 */
package com.dorbevel.gui.server.http;

import java.rmi.RemoteException;

import javax.swing.table.AbstractTableModel;

public class HttpSessionTableModel extends AbstractTableModel {
  private HttpApplicationInteractor interactor;
  private String[][] data;

  public int getColumnCount() {
    return 2;
  }

  public int getRowCount() {
    if (data == null) {
      return 0;
    }
    return data.length;
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    return data[rowIndex][columnIndex];
  }

  public String getColumnName(int columnIndex) {
    if (columnIndex == 0) {
      return "Session ID";
    }
    return "User";
  }

  public void refresh() throws RemoteException {
    // A missing interactor or administrator gives an empty array, so the table shows zero rows
    // instead of failing.
    if (interactor == null || interactor.getAdministrator() == null) {
      data = new String[0][];
    } else {
      data = interactor.getAdministrator().getSessionIDs();
    }

    fireTableDataChanged();
  }

  public HttpSessionTableModel(HttpApplicationInteractor interactor) throws RemoteException {
    this.interactor = interactor;
    if (interactor == null || interactor.getAdministrator() == null) {
      data = new String[0][];
    } else {
      data = interactor.getAdministrator().getSessionIDs();
    }
  }
}
