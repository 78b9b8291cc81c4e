/*
 * Turns a Map into a NamingEnumeration over its entries, in the map's own iteration order. With
 * bindings true, each value must be an Object[] of {class name, object} and yields a Binding.
 * Otherwise each value must be a String class name and yields a NameClassPair.
 */
package com.dorbevel.naming;

import java.util.Iterator;
import java.util.Map;

import javax.naming.Binding;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;

public class MapNamingEnumeration implements NamingEnumeration {
    public Iterator entryIterator;
    public boolean bindings;

    public MapNamingEnumeration(Map map, boolean bindings) {
        entryIterator = map.entrySet().iterator();
        this.bindings = bindings;
    }

    public Object nextElement() {
        return next();
    }

    public boolean hasMoreElements() {
        return entryIterator.hasNext();
    }

    public void close() {
    }

    public boolean hasMore() {
        return entryIterator.hasNext();
    }

    /**
     * A value of the wrong shape causes a ClassCastException. Calling past the end throws the
     * iterator's NoSuchElementException.
     */
    public Object next() {
        Map.Entry e = (Map.Entry) entryIterator.next();
        Object val = e.getValue();
        if (bindings) {
            return new Binding((String) e.getKey(), (String) ((Object[]) val)[0],
                    ((Object[]) val)[1]);
        }

        return new NameClassPair(e.getKey().toString(), (String) e.getValue());
    }
}
