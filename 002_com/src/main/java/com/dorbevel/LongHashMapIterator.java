/*
 * Walks a LongHashMap's buckets in index order, following each bucket's chain of LongLinkedEntry
 * nodes before scanning ahead to the next non-empty bucket. current is the entry next() will
 * return, and previous is the one it just returned.
 */
package com.dorbevel;

import com.dorbevel.util.LongHashMap;
import com.dorbevel.util.LongLinkedEntry;

import java.util.Iterator;
import java.util.NoSuchElementException;

public class LongHashMapIterator
        implements Iterator
{
    private int             index;
    private LongLinkedEntry previous;
    private LongLinkedEntry current;
    final   LongHashMap     map;

    public LongHashMapIterator(LongHashMap map)
    {
        this.map = map;

        // Bucket 0 is taken here because advance increments index before looking at a bucket.
        if (map.entries[0] != null)
            current = map.entries[0];
        else
            advance();
    }

    public boolean hasNext()
    {
        if (current == null)
            return (false);

        return (true);
    }

    public Object next()
    {
        LongLinkedEntry e;

        if (current == null)
            throw (new NoSuchElementException());

        e       = current;

        advance();

        return (e);
    }

    private void advance()
    {
        previous = current;

        if (current != null && current.next != null)
        {
            current = current.next;
        }
        else
        {
            do
            {
                index++;

                if (index >= map.entries.length)
                {
                    current = null;

                    return;
                }
            }
            while (map.entries[index] == null);

            current = map.entries[index];
        }
    }

    public void remove()
    {
        // Removal goes through the map by key instead of unlinking nodes here. Clearing previous
        // afterwards makes a second remove without an intervening next throw.
        if (previous == null)
            throw (new NoSuchElementException());

        map.removeByKey(previous.key);

        previous = null;
    }
}
