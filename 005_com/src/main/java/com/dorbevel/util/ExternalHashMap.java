/*
 * Chained hash table whose key hashing and key equality come from an Equivalence (hashOf and same)
 * instead of the keys' own methods. A key goes to bucket (hash & 0x7FFFFFFF) % length. New entries
 * go at the head of their chain, and the table grows once size exceeds the bucket count. entrySet,
 * getSize and getEntries hand the internal state to ExternalHashMapEntrySet and other callers.
 */
package com.dorbevel.util;

import com.dorbevel.Equivalence;
import com.dorbevel.ExternalHashMapEntrySet;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Set;

/**
 * This HashMap uses an external Hashing comparator.
 */
public class ExternalHashMap
    extends AbstractMap implements Serializable
{
    /**
     * Buckets of singly linked chains; there are 100 until the first resize.
     */
    private LinkedEntry[] entries;
    private Equivalence comparator;
    private int size;
    /**
     * The new bucket count is size * loadFactor, so the 101st key in 100 buckets triggers
     * resize(101).
     */
    private float loadFactor = 1.0f;

    public ExternalHashMap()
    {
        this(Equivalence.defaultInstance);
    }

    public ExternalHashMap(Equivalence comparator)
    {
        this.comparator = comparator;
        entries = new LinkedEntry[100];
    }

    /**
     * @inheritDoc
     */
    public Set entrySet()
    {
        return new ExternalHashMapEntrySet(this);
    }

    /**
     * @inheritDoc
     */
    public Object get(Object key)
    {
        final Equivalence comparator = this.comparator;

        int hashCode = comparator.hashOf(key);
        // Clearing the sign bit keeps the index non-negative: hash -7 becomes 0x7FFFFFF9 before
        // the modulo.
        int index = (hashCode & 0x7FFFFFFF) % entries.length;

        LinkedEntry current = entries[index];

        while (current != null)
        {
            // Checking the stored hash first avoids calling same for most entries that cannot
            // match. A null result means the key is absent or mapped to null.
            if (current.hashCode == hashCode)
            {
                if (comparator.same(key, current.key))
                {
                    return current.value;
                }
            }
            current = current.next;
        }
        return null;
    }

    /**
     * @inheritDoc
     */
    public Object put(Object key, Object value)
    {
        final Equivalence comparator = this.comparator;

        LinkedEntry[] entries = this.entries;

        int hashCode = comparator.hashOf(key);
        int index = (hashCode & 0x7FFFFFFF) % entries.length;

        LinkedEntry current = entries[index];

        while (current != null)
        {
            if (current.hashCode == hashCode)
            {
                if (comparator.same(current.key, key))
                {
                    // For an existing key the value is replaced and the old value returned. The
                    // stored key and the size stay unchanged.
                    Object result = current.value;
                    current.value = value;
                    return result;
                }
            }
            current = current.next;
        }

        size++;
        // Prepends, so the newest entry in a bucket is found first.
        entries[index] = new LinkedEntry(key, value, hashCode, entries[index]);


        if (size > entries.length)
        {
            resize((int)(this.size*loadFactor));
        }

        return null;
    }

    /**
     * @inheritDoc
     */
    public Object remove(Object key)
    {
        final Equivalence comparator = this.comparator;

        LinkedEntry[] entries = this.entries;

        int hashCode = comparator.hashOf(key);
        int index = (hashCode & 0x7FFFFFFF) % entries.length;

        LinkedEntry current = entries[index];

        if (current == null)
        {
            return null;
        }

        // last trails current so a middle entry can be unlinked; when the head matches, the bucket
        // slot is updated instead.
        LinkedEntry last = null;

        do
        {
            if (current.hashCode == hashCode)
            {
                if (comparator.same(current.key, key))
                {
                    size--;

                    if (last != null)
                    {
                        last.next = current.next;
                    }
                    else
                    {
                        entries[index] = current.next;
                    }

                    return current.value;
                }
            }
            last = current;
            current = current.next;
        } while (current != null);

        return null;
    }

    /**
     * @inheritDoc
     */
    public int size()
    {
        return size;
    }

    /**
     * Resizes the hashtable. If length is equal to the
     * current length nothing happens. This method destroys the
     * order of entrySet, keySet and values results.
     */
    public void resize(int length)
    {
        final LinkedEntry[] entries = this.entries;

        // An equal length returns before validation; any other length below 1 throws
        // IllegalArgumentException.
        if (length == entries.length)
        {
            return;
        }

        if (length < 1)
        {
            throw new IllegalArgumentException("Invalid length");
        }

        LinkedEntry[] newEntries = new LinkedEntry[length];

        for (int i=0; i < entries.length; i++)
        {
            if (entries[i] != null)
            {
                LinkedEntry current = entries[i];

                do
                {
                    LinkedEntry c = current;
                    current = c.next;

                    // Each entry keeps its hash, so only the modulo is redone. Moving entries one
                    // by one to the heads of new chains reverses their relative order.
                    int index = (c.hashCode & 0x7FFFFFFF) % length;

                    c.next = newEntries[index];
                    newEntries[index] = c;
                } while (current != null);
            }
        }

        this.entries = newEntries;
    }

    public static int getSize(ExternalHashMap map)
    {
        return map.size;
    }

    /**
     * Returns the live bucket array itself, so changes through it affect the map.
     */
    public static LinkedEntry[] getEntries(ExternalHashMap map)
    {
        return map.entries;
    }
}
