/*
 * Adapts a Collection to Enumeration, creating the iterator on first use. The iterator is
 * transient, so a deserialized instance starts again from the first element of the collection.
 */
package com.dorbevel.util;

import java.io.Serializable;
import java.util.Collection;
import java.util.Enumeration;
import java.util.Iterator;

public class CollectionEnumeration implements Serializable, Enumeration
{
    private Collection collection;
    private transient Iterator iterator;

    public CollectionEnumeration(Collection c)
    {
        collection = c;
    }

    public Object nextElement()
    {
        if (iterator == null)
        {
            iterator = collection.iterator();
        }
        return iterator.next();
    }

    public boolean hasMoreElements()
    {
        if (iterator == null)
        {
            iterator = collection.iterator();
        }
        return iterator.hasNext();
    }
}
