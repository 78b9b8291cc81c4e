/*
 * Presents a tag's attribute list as an editable three-column table of name, required flag and
 * runtime-expression flag. Outside deployment mode one blank row follows the attributes, and
 * editing any cell of it creates a new attribute and appends it to the tag. The model registers
 * itself as a change listener on the tag and redraws the whole table when an "attributes" property
 * change arrives.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel.TagAttribute;
import com.dorbevel.client.taglibassembler.info.Tag;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class TagAttributeTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  private Tag tag;
  private boolean deployment;

  public final static String[] columnNames = { "Name", "Required", "Can be runtime" };

  public String getColumnName( int column )
  {
    return columnNames[ column ];
  }

  public Object getValueAt( int rowIndex, int columnIndex )
  {
    // Indices past the list fall in the blank add-row, whose cells all show as empty.
    if ( rowIndex >= tag.getAttributes().size() )
    {
      // Empty row for adding an attribute
      return null;
    }
    else
    {
      TagAttribute aDescr = (TagAttribute) tag.getAttributes().get( rowIndex );

      switch ( columnIndex )
      {
        case 0:
          return aDescr.getName();

        case 1:
          return new Boolean( aDescr.isRequired() );

        case 2:
          return new Boolean( aDescr.isRtExprValue() );

        default:
          return null;
      }
    }
  }

  static Class stringArrayClass;
  static Class booleanArrayClass;

  /**
   * Column 0 reports String and every other column Boolean; each class is looked up once and then
   * cached in a static field.
   */
  public Class getColumnClass( int columnIndex )
  {
    if ( columnIndex == 0 )
    {
      Class tmp = stringArrayClass;

      if ( tmp == null )
      {
        stringArrayClass = tmp = classForName( "[Ljava.lang.String;", false );
      }

      return tmp;
    }
    else
    {
      Class tmp = booleanArrayClass;

      if ( tmp == null )
      {
        booleanArrayClass = tmp = classForName( "[Ljava.lang.Boolean;", false );
      }

      return tmp;
    }
  }

  public void setValueAt( Object aValue, int rowIndex, int columnIndex )
  {
    TagAttribute aDescr;

    if ( rowIndex >= tag.getAttributes().size() )
    {
      aDescr = new TagAttribute();
      tag.addAttribute( aDescr );
    }
    else
    {
      aDescr = (TagAttribute) tag.getAttributes().get( rowIndex );
    }

    switch ( columnIndex )
    {
      case 0:
        aDescr.setName( aValue.toString() );
        break;

      case 1:
        // Flags are taken from the value's text, so a Boolean TRUE gives "true" and sets the flag,
        // while any other text, including "TRUE", clears it.
        aDescr.setRequired( aValue.toString().equals( "true" ) );
        break;

      case 2:
        aDescr.setRtExprValue( aValue.toString().equals( "true" ) );
        break;
    }
  }

  public int getColumnCount()
  {
    return columnNames.length;
  }

  public int getRowCount()
  {
    // For example, three attributes give four rows when editable and three in deployment mode.
    return tag.getAttributes().size() + (deployment ? 0 : 1);
  }

  public void propertyChange( PropertyChangeEvent evt )
  {
    if ( evt.getPropertyName().equals( "attributes" ) )
      fireTableDataChanged();
  }

  public boolean isCellEditable( int rowIndex, int columnIndex )
  {
    return !deployment;
  }

  /**
   * With checkSigs false the array class's component type is returned, so "[Ljava.lang.String;"
   * yields String; a class that cannot be found becomes a NoClassDefFoundError.
   */
  static Class classForName( String className, boolean checkSigs )
  {
    try
    {
      Class clazz = Class.forName( className );

      if ( !checkSigs )
        return clazz.getComponentType();
      else
        return clazz;
    }
    catch ( ClassNotFoundException e )
    {
      throw new NoClassDefFoundError( e.getMessage() );
    }
  }

  public TagAttributeTableModel( Tag t, boolean deployment )
  {
    this.tag = t;
    this.deployment = deployment;
    t.addChangeListener( this );
  }
}
