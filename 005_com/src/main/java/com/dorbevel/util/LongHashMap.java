/*
 * Chained hash table keyed by primitive long values, with no key objects stored. The Object-keyed
 * get, put and remove convert Number keys through longValue and delegate to getValue, putValue and
 * removeKey. Buckets use the low 32 bits of the key. The table grows once size exceeds the bucket
 * count, and the static accessors expose its internal state.
 */
package com.dorbevel.util;

import com.dorbevel.LongHashMapEntrySet;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Set;

public class LongHashMap
    extends AbstractMap
    implements Serializable
{
    private LongLinkedEntry[] entries;
    private int size;
    private float loadFactor = 1.0f;

    public LongHashMap()
    {
        entries = new LongLinkedEntry[100];
    }

    /**
     * @inheritDoc
     */
    public Set entrySet()
    {
        return new LongHashMapEntrySet(this);
    }

    /**
     * @inheritDoc
     */
    public Object get(Object key)
    {
        try
        {
            // Any Number works, so Integer 5 and Long 5 reach the same entry. Non-Number keys
            // return null through the caught ClassCastException, while a null key throws
            // NullPointerException.
            return getValue(((Number)key).longValue());
        }
        catch (ClassCastException e)
        {
            return null;
        }
    }

    public Object getValue(long key)
    {
        // (int)key keeps the low 32 bits: 0x100000005L and 5 share bucket 5, and the full long
        // comparison tells them apart.
        int index = ((int)key & 0x7FFFFFFF) % entries.length;

        LongLinkedEntry current = entries[index];

        while (current != null)
        {
            if (current.key == key)
            {
                return current.value;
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
        // Unlike get and remove, a non-Number key throws ClassCastException here.
        return putValue(((Number)key).longValue(), value);
    }


    public Object putValue(long key, Object value)
    {
        LongLinkedEntry[] entries = this.entries;
        int index = ((int)key & 0x7FFFFFFF) % entries.length;

        LongLinkedEntry current = entries[index];

        if (current != null)
        {
            do
            {
                if (current.key == key)
                {
                    Object result = current.value;
                    current.value = value;
                    return result;
                }
            } while ((current = current.next) != null);

            // The loop left current at null, so it is reset to the chain head; the new entry is
            // prepended before it.
            current = entries[index];
        }

        size++;
        entries[index] =
            new LongLinkedEntry(key, value, current);

        if (size > entries.length)
        {
            // With loadFactor 1.0 the new length equals size: the 101st key in 100 buckets gives
            // 101.
            resize((int)(size*loadFactor));
        }

        return null;
    }

    /**
     * @inheritDoc
     */
    public Object remove(Object key)
    {
        try
        {
            return removeKey(((Number)key).longValue());
        }
        catch (ClassCastException e)
        {
            return null;
        }
    }

    public Object removeKey(long key)
    {
        int index = ((int)key & 0x7FFFFFFF) % entries.length;
        if (entries[index] == null)
        {
            return null;
        }

        LongLinkedEntry current = entries[index];
        // last trails current so the match can be unlinked; a matching head updates the bucket
        // slot instead.
        LongLinkedEntry last = null;
        do
        {
            if (current.key == key)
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
        final LongLinkedEntry[] entries = this.entries;

        if (length == entries.length)
        {
            return;
        }

        if (length < 1)
        {
            throw new IllegalArgumentException("Invalid length");
        }

        LongLinkedEntry[] newEntries = new LongLinkedEntry[length];

        for (int i=0; i < entries.length; i++)
        {
            if (entries[i] != null)
            {
                LongLinkedEntry current = entries[i];

                do
                {
                    LongLinkedEntry c = current;
                    current = c.next;

                    // Keys are not cached as hashes, so the bucket is recomputed from the key for
                    // the new length; chain order gets reversed.
                    int index = ((int)c.key & 0x7FFFFFFF) % length;

                    c.next = newEntries[index];
                    newEntries[index] = c;
                } while (current != null);
            }
        }

        this.entries = newEntries;
    }

    public static int getSize(LongHashMap map)
    {
        return map.size;
    }

    public static LongLinkedEntry[] getEntries(LongHashMap map)
    {
        // Returns the live bucket array itself, not a copy.
        return map.entries;
    }
}
