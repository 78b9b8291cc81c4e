/*
 * Maps attribute names to values for one use of a tag. REQUEST_TIME_VALUE marks a value that is
 * known only at request time.
 */
package javax.servlet.jsp.tagext;

import java.util.Collections;
import java.util.Enumeration;
import java.util.HashMap;
import java.util.Hashtable;
import java.util.Map;

public class TagData implements Cloneable {
    private Map attributes;
    /**
     * getAttributeString compares against this by identity, so only this exact instance is
     * recognised.
     */
    public static final Object     REQUEST_TIME_VALUE   = new Object();

    public String getId(){
        return getAttributeString( "id" );
    }

    public Object getAttribute( String attName ) {
        if ( attributes == null ) {
            return null;
        }
        return attributes.get( attName );
    }

    public void setAttribute( String attName, Object value ) {
        attributes.put( attName, value );
    }

    /**
     * Each row gives the key at index 0 and the value at index 1. A later row with the same key
     * replaces an earlier one, and a null array gives an empty map.
     */
    public TagData( Object[][] atts ) {
        attributes = new HashMap();

        if ( atts != null ) {
            for ( int i = 0; i < atts.length; i++ ) {
                attributes.put( atts[i][0], atts[i][1] );
            }
        }
    }

    public TagData( Hashtable table ) {
        attributes = table;
    }

    public String getAttributeString( String attName ) {
        Object value = getAttribute( attName );
        if ( value == null ) {
            return null;
        }

        if ( value == REQUEST_TIME_VALUE ) {
            return "<%= REQUEST_TIME_VALUE %>";
        }
        return value.toString();
    }

    public Enumeration getAttributes(){
        return Collections.enumeration( attributes.keySet() );
    }
}
