/*
 * Copies the column names and, where available, the table names of a live ResultSetMetaData into a
 * serializable array, so the metadata stays readable once the source result set is gone. Getters
 * that take a column index read that array using JDBC's 1-based numbering. Most other properties
 * return fixed values such as -1, false, true or null instead of asking a driver.
 */
package com.dorbevel.sql;

import java.io.Serializable;
import java.sql.ResultSetMetaData;
import java.sql.SQLException;

public class SerializableRowSetMetaData implements ResultSetMetaData, Serializable 
{
  public int getPrecision(int i) { return -1; }
  public String getCatalogName(int column) { return null; }
  public static final long serialVersionUID=2676799332747648091L;
  public boolean isDefinitelyWritable(int i) { return false; }
  public boolean isSigned(int column) { return false; }
  public int getColumnCount() { return columnData.length; }
  public boolean isReadOnly(int column) { return true; }

  public SerializableRowSetMetaData(SerializableRowSet set,
				    ResultSetMetaData that) 
   throws SQLException
  {
    this.rowSet=set;
    // Source indexes start at 1, so array slot i holds source column i+1; a source reporting 0
    // columns leaves an empty array.
    this.columnData=new SerializableRowSetColumn[that.getColumnCount()];
    for (int i=0; i<this.columnData.length; i++)
    {
       this.columnData[i]=new SerializableRowSetColumn();
       this.columnData[i].name=that.getColumnName(i+1);
       // Any Throwable from getTableName is swallowed and tableName keeps its default, so a source
       // that cannot report table names still yields usable metadata; an SQLException from
       // getColumnName above still propagates.
       try
       {
         this.columnData[i].tableName=that.getTableName(i+1);
       }
       catch (Throwable t)
       {
       }
    }
  }

  public boolean isCaseSensitive(int column) { return true; }
  public boolean isCurrency(int column) { return false; }
  /**
   * column-1 maps the JDBC index to the array slot; 0 or a value above getColumnCount throws
   * ArrayIndexOutOfBoundsException.
   */
  public String getColumnName(int column) { return columnData[column-1].name; }
  public int getScale(int column) { return -1; }
  public String getTableName(int column) { return columnData[column-1].tableName; }
  public int getColumnDisplaySize(int column) { return -1; }
  public int getColumnType(int column) { return -1; }
  public String getColumnTypeName(int column) { return columnData[column-1].type; }
  public String getColumnClassName(int column) { return "java.lang.Object"; }
  public boolean isAutoIncrement(int column) { return false; }
  /**
   * The label is the stored column name.
   */
  public String getColumnLabel(int column) { return columnData[column-1].name; }
  public boolean isSearchable(int column) { return false; }
  public boolean isWritable(int column) { return false; }
  public int isNullable(int column) { return -1; }
  public String getSchemaName(int column) { return null; }
  public SerializableRowSet rowSet;
  public SerializableRowSetColumn[] columnData;
}
