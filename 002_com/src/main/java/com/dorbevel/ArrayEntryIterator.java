/*
 * Walks a PrefixMap's key/value pairs in order and hands out an ArrayMapEntry view for each
 * position. remove deletes the position just returned.
 */
package com.dorbevel;

import java.util.Iterator;
import java.util.NoSuchElementException;

class ArrayEntryIterator
        implements Iterator
{
    private PrefixMap source;
    private int       index;

    public ArrayEntryIterator(PrefixMap source)
    {
        this.source = source;
    }

    public boolean hasNext()
    {
        if (index >= source.size)
            return (false);

        return (true);
    }

    public Object next()
    {
        if (index >= source.size)
            throw (new NoSuchElementException());

        return (new ArrayMapEntry(source.entries,index++));
    }

    public void remove()
    {
        // Stepping index back first keeps the following pair, which shifts down into the freed
        // position, from being skipped.
        source.removeAt(--index);
    }
}
