/*
 * Table model for a web component's init parameters, reading and writing the list held by its
 * descriptor through _kfc and _xgc. Outside deployment mode it shows a trailing blank row: typing
 * into that row creates a parameter, and clearing a name removes its row. propertyChange refreshes
 * the whole table on initParameters events.
 */
package com.dorbevel.client.webappassembler;

import com.dorbevel.server.http.deployment.WebComponentDescriptor;
import com.dorbevel.server.http.deployment.WebComponentParameter;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.List;

import javax.swing.table.AbstractTableModel;

/**
 *  This describes the table model of a web component's init param table
 */
public class WebComponentParameterTableModel
    extends AbstractTableModel implements PropertyChangeListener
{
  /**
   * Header labels indexed by column number, so getColumnName supports only columns 0 to 2.
   */
  public final static String _ce[] = new String[] { "Name", "Value", "Description" };

  protected WebComponentDescriptor config;
  protected boolean deployment;

  public WebComponentParameterTableModel( WebComponentDescriptor config, boolean deployment )
  {
    config._eg(this);

    this.config = config;
    this.deployment = deployment;
  }

  public boolean isCellEditable( int row, int col )
  {
    // In deployment mode only the Value column can be edited; otherwise every cell can.
    return deployment ? col == 1 : true;
  }

  public int getColumnCount()
  {
    return 3;
  }

  public String getColumnName( int column )
  {
    return _ce[column];
  }

  public void setValueAt( Object value, int row, int column )
  {
    WebComponentParameter parameter;
    // A row at or past the list size is the blank row; with two parameters, for example, an edit
    // to row 2 makes a new parameter with a placeholder name and value before the edited column is
    // set.
    if (row >= _kfc().size())
    {
      // an empty row is to be edited. create a new parameter and add it.
      parameter = new WebComponentParameter( "aName", "aValue" );
      config._pqc(parameter);
    }
    else
      parameter = (WebComponentParameter) _kfc().get(row);

    // An empty name is checked before the switch, so it removes the row instead of renaming the
    // parameter.
    if (column == 0 && value.toString().equals( "" ))
    {
      // somebody empties the name field. Remove the parameter!
      _xgc(row);
      return;
    }

    switch (column)
    {
      case 0: // name
        parameter._ba(value.toString());
        break;

      case 1: // value
        parameter._nl(value.toString());
        break;

      case 2: // description
        parameter._by(value.toString());
        break;
    }
  }

  public Object getValueAt( int row, int column )
  {
    if (row < _kfc().size())
    {
      switch (column)
      {
        case 0: // name
          return ((WebComponentParameter) _kfc().get(row))._av();

        case 1: // value
          return ((WebComponentParameter) _kfc().get(row))._vo();

        case 2: // description
          return ((WebComponentParameter) _kfc().get(row))._bu();
      }
    }


    // The blank row and any column beyond 2 read as an empty string.
    return "";
  }

  public int getRowCount()
  {
    // Outside deployment mode there is one extra row for entering new parameters.
    return _kfc().size() + (deployment ? 0 : 1);
  }

  public void propertyChange( PropertyChangeEvent event )
  {
    if (event.getPropertyName().equals( "initParameters" ))
      fireTableDataChanged();
  }

  protected List _kfc()
  {
    return config._kfc();
  }

  protected void _xgc( int i )
  {
    config._xgc(i);
  }
}
