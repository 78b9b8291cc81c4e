/*
 * Adapts a Collection to Enumeration, creating the collection's iterator on the first call to
 * either method.
 */
package com.dorbevel.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class CollectionEnumeration implements Serializable, Enumeration {
    private Collection collection;

    /**
     * Transient, so after deserialization it is null again and enumeration restarts from the
     * collection's first element.
     */
    private transient Iterator iterator;

    public Object nextElement() {
        if (iterator == null) {
            iterator = collection.iterator();
        }

        return iterator.next();
    }

    public boolean hasMoreElements() {
        if (iterator == null) {
            iterator = collection.iterator();
        }

        return iterator.hasNext();
    }

    public CollectionEnumeration(Collection collection) {
        this.collection = collection;
    }
}
