/*
 * Walks an array two slots at a time from index 0.
 */
package com.dorbevel.util;

import java.io.Serializable;
import java.util.Enumeration;
import java.util.NoSuchElementException;

/** Enumerates every second element of the array, starting with the first one.
*/
public class ObjectPairEnumeration implements Enumeration, Serializable {
    private Object[] values;

    /**
     * Starts at 0 and advances by 2, so a 5-element array yields indices 0, 2 and 4, and a
     * 4-element array yields 0 and 2.
     */
    private int pos;

    public boolean hasMoreElements() {
        boolean b = false;

        if (pos < values.length)
            b = true;

        return b;
    }

    public Object nextElement() {
        if (pos >= values.length) {
            throw new NoSuchElementException();
        }

        Object back = values[pos];

        pos += 2;

        return back;
    }

    public ObjectPairEnumeration(Object[] values) {
        this.values = values;
    }
}
