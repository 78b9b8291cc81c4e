/*
 * Copies every remaining row of a RowSet into an in-memory array and serves it as a Swing table
 * whose column names and count come from the row set's metadata. loadRowSet replaces the row set,
 * metadata and data together, then notifies listeners. The getters read only the copied array, so
 * later changes to the row set show only after loadRowSet runs again.
 */
package com.dorbevel.gui.jdbc;

import java.sql.ResultSetMetaData;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import javax.sql.RowSet;
import javax.swing.event.TableModelEvent;
import javax.swing.table.AbstractTableModel;

public class RowSetTableModel extends AbstractTableModel {

    private RowSet rowSet;

    private ResultSetMetaData metaData;

    private Object[][] data;

    public Object getValueAt(final int rowIndex,
                             final int columnIndex){
        if (data == null)
            return (null);

        return (data[rowIndex][columnIndex]);
    }

    public void loadRowSet(final RowSet rs) throws SQLException {
        // location records the last step reached, so a NullPointerException anywhere in the load
        // is rethrown with that step in its message. For example, a row set returning null
        // metadata reports location 3.
        int location = 1;
        try {
            this.rowSet = rs;

            if (rs == null){
                metaData = null;
                data = null;
                fireTableStructureChanged();
            } else {
                location = 2;
                metaData = rs.getMetaData();
                location = 3;

                if (metaData == null)
                    throw new NullPointerException("metaData was null");

                List l = new ArrayList();
                location = 4;
                int colCount = metaData.getColumnCount();

                // Reading starts from the cursor's current position, so earlier rows are skipped.
                // JDBC columns count from 1, hence i + 1.
                while (rs.next()){
                    location = 5;
                    Object[] row = new Object[colCount];

                    for (int i = 0; i < row.length; i++)
                        row[i] = rs.getObject(i + 1);

                    location = 6;
                    l.add(row);
                }

                location = 7;
                data = (Object[][])l.toArray(new Object[l.size()][]);

                location = 8;
                fireTableChanged(new TableModelEvent(this));
                fireTableStructureChanged();
            }
        } catch (NullPointerException e) {
            throw new NullPointerException("Error location: " + location);
        }
    }

    public String getColumnName(final int columnIndex){
        if (metaData == null)
            return ("");

        try {
            return (metaData.getColumnName(columnIndex + 1));
        }
        catch (java.sql.SQLException ex){
            return ("<unknown>");
        }
    }

    public int getColumnCount(){
        if (metaData == null)
            return (0);

        try {
            return (metaData.getColumnCount());
        }
        catch (java.sql.SQLException ex){
            return (0);
        }
    }

    public int getRowCount(){
        if (data == null)
            return (0);

        return (data.length);
    }

}
