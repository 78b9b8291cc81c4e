/*
 * Adapts the tag list of a TagLibraryArchive to a four-column string table of name, class, TEI
 * class and info. Rows come from archive._ik(); outside deployment a blank last row lets the user
 * create a tag by typing into it. The constructor passes the model to archive._eg, and a "tags"
 * property event redraws the whole table.
 */
package com.dorbevel.client.taglibassembler;

import com.dorbevel.client.taglibassembler.info.Tag;
import com.dorbevel.client.taglibassembler.info.TagLibraryArchive;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.table.AbstractTableModel;

public class TagTableModel extends AbstractTableModel
  implements PropertyChangeListener
{
  public final static String[] columnNames 
    = { "Name", "Class", "TEI Class", "Info" };

    private TagLibraryArchive archive;
    private boolean deployment;

    public TagTableModel( TagLibraryArchive archive, boolean deployment ) {
        this.archive = archive;
        this.deployment = deployment;
        archive._eg( this );
    }

    @Override
    public String getColumnName( int index )
    {
        return columnNames[index];
    }

    @Override
    public Object getValueAt( int row, int column ) {
        // Rows past the list, such as the blank row, show an empty string rather than null.
        if (row < archive._ik().size()) {
            Tag tag = (Tag) archive._ik().get( row );
            switch( column ) {
                case 0: return tag._av();
                case 1: return tag._fx();
                case 2: return tag._ogc();
                case 3: return tag._bu();
            }
        }
        return "";
    }

    @Override
    public Class getColumnClass( int column ) {
        switch( column ) {
            // Every column is String; the Class is loaded once and kept in the static field.
            default: return stringClass == null ? stringClass = classForName("java.lang.String") : stringClass;
        }
    }


    @Override
    public void setValueAt( Object value, int row, int column ) {
        Tag tag;
        // For the blank row the Tag is built and filled first and is only appended at the end.
        if (row >= archive._ik().size()) {
            tag = new Tag();
        }
        else {
            tag = (Tag) archive._ik().get( row );
        }
        switch( column ) {
            case 0: tag._ba( value.toString() ); break;
            case 1: tag._he( value.toString() ); break;
            case 2: tag._ohc( value.toString() ); break;
            case 3: tag._by( value.toString() ); break;
        }
        // A tag without a class name gets TagSupport as its default. Example: with two tags,
        // typing a name into row 2 creates a Tag, sets its name, fills in the default class, then
        // appends it as the third tag.
        if (tag._fx() == null || tag._fx().equals( "" )) tag._he("javax.servlet.jsp.tagext.TagSupport");
        if (row >= archive._ik().size()) archive._in( tag );
    }

    @Override
    public int getColumnCount() {
        return columnNames.length;
    }

    @Override
    public int getRowCount() {
        return archive._ik().size() + (deployment ? 0 : 1);
    }

    @Override
    public void propertyChange(PropertyChangeEvent ev) {
        if (ev.getPropertyName().equals("tags")) fireTableDataChanged();
    }

    @Override
    public boolean isCellEditable(int row, int col) {
        return !deployment;
    }

    static Class classForName( String name ) {
        try {
            return Class.forName( name );
        } catch (ClassNotFoundException e) {
            throw new NoClassDefFoundError( e.getMessage() );
        }
    }

    static Class stringClass;

}
