/*
 * Two-column table model of one session's attributes, with names in column 0 and values in column
 * 1. loadSession swaps in the session id and attribute map and copies the keys into a list that
 * fixes row order. An edit in column 1 is converted back to the old value's type and sent to the
 * server through the interactor's administrator. Only after that does it go into the local map.
 */
package com.dorbevel.gui.server.http;

import com.dorbevel.ValueUtils;

import java.rmi.RemoteException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JOptionPane;
import javax.swing.table.AbstractTableModel;

public class HttpSessionAttributeTableModel extends AbstractTableModel {
  private HttpApplicationInteractor interactor;
  private String id;
  private List keys;
  private Map values;

  public int getColumnCount() {
    return 2;
  }

  public int getRowCount() {
    if (keys == null) {
      return 0;
    }
    return keys.size();
  }

  public Object getValueAt(int rowIndex, int columnIndex) {
    if (values == null) {
      return null;
    }
    if (columnIndex == 0) {
      return keys.get(rowIndex);
    } else {
      return values.get(keys.get(rowIndex));
    }
  }

  /**
   * String, Boolean and Character must match the class exactly, but any Number subclass such as
   * Integer or Long passes; a null value is refused because setValueAt needs its class.
   */
  public boolean isCellEditable(int rowIndex, int columnIndex) {
    if (columnIndex == 1) {
      if (values == null) {
        return false;
      }
      Object attribObj = values.get(keys.get(rowIndex));
      if (attribObj == null)
        return false;

      // only values that can be converted back from text are editable
      if (attribObj.getClass() == String.class ||
          attribObj.getClass() == Boolean.class ||
          attribObj.getClass() == Character.class ||
          Number.class.isAssignableFrom(attribObj.getClass())) {
        return true;
      }
    }
    return false;
  }

  public void setValueAt(Object aValue, int rowIndex, int columnIndex) {
    Object attribObj = values.get(keys.get(rowIndex));
    try {
      // The edited text is converted using the class name of the current value, e.g.
      // java.lang.Integer for an Integer attribute; the remote call comes before the map update,
      // so a failure leaves the local cell unchanged.
      Object value = ValueUtils.convertStringToType(aValue.toString(), attribObj.getClass().getName());
      interactor.getAdministrator().setSessionAttribute(
        id,
        keys.get(rowIndex).toString(),
        value);
      values.put(keys.get(rowIndex), value);
      fireTableCellUpdated(rowIndex, columnIndex);
    } catch (RemoteException e) {
      JOptionPane.showMessageDialog(null, e.getMessage(), "Communication error", JOptionPane.ERROR_MESSAGE);
    } catch (Throwable e) {
      JOptionPane.showMessageDialog(null, e.getMessage(), "Error setting value", JOptionPane.ERROR_MESSAGE);
    }
  }

  public String getColumnName(int columnIndex) {
    if (columnIndex == 0) {
      return "Name";
    }
    return "Value";
  }

  protected void loadSession(String id, Map values) {
    this.id = id;
    this.values = values;

    // A null id means no session, and null keys give zero rows; a session without attributes gets
    // an empty map, giving zero rows but a non-null key list.
    if (id == null) {
      keys = null;
    } else {
      if (values == null) values = new HashMap();
      this.values = values;

      keys = new ArrayList(values.keySet());
    }

    fireTableDataChanged();
  }

  public HttpSessionAttributeTableModel(HttpApplicationInteractor interactor) throws RemoteException {
    this.interactor = interactor;
  }
}
