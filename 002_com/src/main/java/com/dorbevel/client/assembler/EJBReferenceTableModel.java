/*
 * Table model over the EJB references held by container _gb, one row per reference. Outside
 * deployment there is one more blank row, and editing it adds a new reference. The model registers
 * itself with the container and redraws the whole table on any property change. At deployment only
 * the EJB Link column is editable; otherwise that column shows "" and cannot be edited.
 */
package com.dorbevel.client.assembler;

import com.dorbevel._gb;
import com.dorbevel.server.ejb.deployment.EJBReference;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class EJBReferenceTableModel extends AbstractTableModel
  implements PropertyChangeListener
{
  public static final String[] COLUMN_NAMES =
    new String[] {"Name","Description","Home","Remote","Type","EJB Link"};

  protected _gb container;

  boolean deployment;

  public EJBReferenceTableModel(_gb ec,boolean deployment)
  {
    this.deployment = deployment;
    this.container = ec;
    this.container._eg(this);
  }

  public String getColumnName(int idx)
  {
    return COLUMN_NAMES[idx];
  }

  public Object getValueAt(int row,int col)
  {
    // The blank row past the end of the list shows "" in every column.
    if (row>=container._nh().size())
      return "";

    EJBReference entry = (EJBReference)container._nh().get(row);

    if (col==0)
      return entry._av();
    else
    if (col==1)
      return entry._bu();
    else
    if (col==2)
      return entry._gy();
    else
    if (col==3)
      return entry._gx();
    else
    if (col==4)
      return entry._au();
    else
    {
      if (!deployment)
        return "";

      return entry._iz();
    }
  }

  public void setValueAt(Object value,int row,int col)
  {
    EJBReference entry = null;

    // Editing the blank row builds a reference named "newReference" and appends it only after the
    // edit; for example, typing "Foo" into the Name column sets the name and then adds the
    // reference.
    if (row>=container._nh().size())
      entry = new EJBReference("newReference",false);
    else
      entry = (EJBReference)container._nh().get(row);

    if (col==0)
    {
      // Clearing the name of an existing row removes that reference and refreshes; on the blank
      // row nothing is added.
      if (value.toString().equals(""))
      {
        if (row<container._nh().size())
        {
          container._ni((EJBReference)container._nh().get(row));
          this.fireTableDataChanged();
        }
        return;
      }
      else
        entry._ba(value.toString());
    }
    else
    if (col==1)
      entry._by(value.toString());
    else
    if (col==2)
      entry._hb(value.toString());
    else
    if (col==3)
      entry._ha(value.toString());
    else
    if (col==4)
    {
      if (value!=null && entry!=null)
        entry._hd(value.toString());
    }
    else
      entry._hc(value.toString());

    if (row>=container._nh().size())
      container._nj(entry);
  }

  public boolean isCellEditable(int row,int col)
  {
    // The test reads (col >= 5) == deployment; with deployment true only column 5 passes, and with
    // it false columns 0 to 4 pass.
    if (!(col<5)==deployment)
      return true;

    return false;
  }

  public int getRowCount()
  {
    // The extra add row exists only outside deployment.
    return container._nh().size()+(deployment ? 0 : 1);
  }

  public int getColumnCount()
  {
    return 6;
  }

  public void propertyChange(PropertyChangeEvent pce)
  {
    fireTableDataChanged();
  }
}
