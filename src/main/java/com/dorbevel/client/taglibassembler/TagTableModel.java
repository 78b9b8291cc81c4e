/*
 * Shows the archive's tags as a table of name, class, TagExtraInfo class and description, with
 * every column typed as String. Outside deployment mode a blank row follows the tags, and setting
 * a cell there creates a Tag and adds it to the archive. The model listens to the archive and
 * redraws the table when a "tags" property change arrives.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel.client.taglibassembler.info.Tag;
import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class TagTableModel
  extends AbstractTableModel
  implements PropertyChangeListener
{
  private TagLibraryArchive archive;
  private boolean deployment;

  public TagTableModel( TagLibraryArchive aar, boolean deployment )
  {
    this.archive = aar;
    this.deployment = deployment;
    aar.addChangeListener( this );
  }

  public final static String[] columnNames = { "Name", "Class", "TEI Class", "Info" };

  public String getColumnName( int column )
  {
    return columnNames[column];
  }

  public Object getValueAt( int rowIndex, int columnIndex )
  {
    // Rows past the tag list, and unknown columns, show as an empty string.
    if ( rowIndex < archive.getTags().size() )
    {
      Tag tag = (Tag) archive.getTags().get( rowIndex );

      switch ( columnIndex )
      {
        case 0:
          return tag.getName();

        case 1:
          return tag.getClassName();

        case 2:
          return tag.getTeiClassName();

        case 3:
          return tag.getDescription();
          
        default:
          ;
      }
    }
    else
    {
      // Add tag UI
      return "";
    }

    return "";
  }

  static Class stringArrayClass;

  public Class getColumnClass( int columnIndex )
  {
    Class tmp = stringArrayClass;

    if ( tmp == null )
    {
      // classForName returns the component type of the array class, so every column reports
      // String.
      tmp = stringArrayClass = classForName( "[Ljava.lang.String;", false );
    }

    return tmp;
  }

  public void setValueAt( Object aValue, int rowIndex, int columnIndex )
  {
    Tag tag;

    // A blank-row edit works on a new Tag that is added to the archive only at the end, after its
    // value and a default class are set. For example, typing "loop" into the Name cell of the
    // blank row of a two-tag archive: row 2 is not below 2, so a new Tag named "loop" is made, its
    // empty class name becomes javax.servlet.jsp.tagext.TagSupport, and it is appended as the
    // third tag.
    if ( rowIndex >= archive.getTags().size() )
    {
      tag = new Tag();
    }
    else
    {
      tag = (Tag) archive.getTags().get( rowIndex );
    }

    switch ( columnIndex )
    {
      case 0:
        tag.setName( aValue.toString() );
        break;

      case 1:
        tag.setClassName( aValue.toString() );
        break;

      case 2:
        tag.setTeiClassName( aValue.toString() );
        break;

      case 3:
        tag.setDescription( aValue.toString() );
        break;

      default:
        ;
    }

    // Check at last if we have valid boilerplates.
    if ( ( tag.getClassName() == null ) || ( tag.getClassName().equals( "" ) ) )
    {
      tag.setClassName( "javax.servlet.jsp.tagext.TagSupport" );
    }

    if ( rowIndex >= archive.getTags().size() )
    {
      archive.addTag( tag );
    }
  }

  public int getColumnCount()
  {
    return columnNames.length;
  }

  public int getRowCount()
  {
    // One extra blank row is counted unless in deployment mode.
    return archive.getTags().size() + ( deployment ? 0 : 1 );
  }

  public void propertyChange( PropertyChangeEvent evt )
  {
    if ( evt.getPropertyName().equals( "tags" ) )
      fireTableDataChanged();
  }

  public boolean isCellEditable( int rowIndex, int columnIndex )
  {
    return !deployment;
  }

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
}
