/*
 * Enumerates the names of a PropertyValue array from the front, stopping at the array's end or at
 * the first null slot, so a partly filled array lists only its leading entries.
 */
package com.dorbevel;

import java.util.Enumeration;
import java.util.NoSuchElementException;

public class PropertyEnumeration implements Enumeration {
    PropertyValue[] properties;
    /**
     * Starts at 0 and advances only in nextElement.
     */
    int index;

    public Object nextElement() {
        if ( index >= properties.length || properties[ index ] == null )
            throw new NoSuchElementException();
        
        // Returns the property's name, not the property, and then moves to the next slot.
        return properties[ index++ ].name;
    }

    public boolean hasMoreElements() {
        if ( index >= properties.length || properties[ index ] == null )
            return false;
        
        return true;
    }
    
    public PropertyEnumeration( PropertyValue[] properties ) {
        this.properties = properties;
    }
}
