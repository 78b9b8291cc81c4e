/*
 * Stores values in a chained hash table keyed by a primitive long; the Object methods convert keys
 * through Number.longValue, so Integer 5 and Long 5 reach the same entry and Double 5.7 truncates
 * to 5. get and remove return null for a non-Number key by catching ClassCastException, while put
 * lets it propagate. The bucket array starts at 100 and is resized to the entry count once the
 * count passes it; static accessors expose the live array and size to the entry set view.
 */
package com.dorbevel.util;

import com.dorbevel.LongHashMapEntrySet;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Set;

/** Similiar to the com.dorbevel.util.ExternalHashMap, but specific with 
 * Objects as keys. All keys must be Numbers. Internally we use a long
 * key.
 * 
 */
public class LongHashMap extends AbstractMap implements Serializable {
    private LongLinkedEntry[] entries;

    private int size;

    private float loadFactor;

    public Set entrySet() {
        return new LongHashMapEntrySet(this);
    }

    public Object get(Object key) {
        try {
            return getByKey(((Number) key).longValue());
        }
        catch (ClassCastException e) {
            // Not a valid key anyway
        }

        return null;
    }

    public Object getByKey(long key) {
        // The cast keeps the low 32 bits and the mask clears the sign; key 4294967396 becomes 100
        // and shares bucket 0 with key 100, so the full long is compared in the chain.
        int index = ((int) key & Integer.MAX_VALUE) % entries.length;

        LongLinkedEntry e = entries[index];

        while (e != null) {
            if (e.key == key) {
                return e.value;
            }

            e = e.next;
        }

        return null;
    }

    public Object put(Object key, Object value) {
        return putByKey(((Number) key).longValue(), value);
    }

    public Object putByKey(long key, Object value) {
        int index = ((int) key & Integer.MAX_VALUE) % entries.length;

        LongLinkedEntry e = entries[index];

        if (e != null) {
            do {
                if (e.key == key) {
                    Object back = e.value;

                    e.value = value;

                    return back;
                }

                e = e.next;
            }
            while (e != null);

            // The scan leaves e null, so it is reset to the bucket head; the new entry is then
            // prepended to the existing chain instead of dropping it.
            e = entries[index];
        }

        size++;

        entries[index] = new LongLinkedEntry(key, value, e);

        if (size > entries.length) {
            // With the 1.0 load factor, the 101st entry in 100 buckets leads to rehash(101).
            rehash((int) (size * loadFactor));
        }

        return null;
    }

    public Object remove(Object key) {
        try {
            return removeByKey(((Number) key).longValue());
        }
        catch (ClassCastException e) {
            // Not a valid key anyway
        }

        return null;
    }

    public Object removeByKey(long key) {
        int index = ((int) key & Integer.MAX_VALUE) % entries.length;

        LongLinkedEntry e = entries[index];

        if (e != null) {
            // last tracks the predecessor for unlinking; a match at the head replaces the bucket
            // slot.
            LongLinkedEntry last = null;

            do {
                if (e.key == key) {
                    size--;

                    if (last != null)
                        last.next = e.next;
                    else
                        entries[index] = e.next;

                    return e.value;
                }

                last = e;
                e = e.next;
            }
            while (e != null);
        }

        return null;
    }

    public int size() {
        return size;
    }

    /**
     * Relinks the same entry objects into newsize buckets; an unchanged size returns early and a
     * size below 1 throws.
     */
    public void rehash(int newsize) {
        if (newsize == entries.length) {
            return;
        }

        if (newsize < 1) {
            throw new IllegalArgumentException("Invalid length");
        }

        LongLinkedEntry old[] = entries;

        LongLinkedEntry[] newEntries = new LongLinkedEntry[newsize];

        // rehash all the old entries
        LongLinkedEntry entry;

        for (int i = 0; i < old.length; i++) {
            if (old[i] != null) {
                entry = old[i];

                do {
                    LongLinkedEntry e = entry;

                    entry = e.next;

                    int index = ((int) e.key & Integer.MAX_VALUE) % newsize;

                    e.next = newEntries[index];

                    newEntries[index] = e;
                }
                while (entry != null);
            }
        }

        this.entries = newEntries;
    }

    public static int getSize(LongHashMap l) {
        return l.size;
    }

    public static LongLinkedEntry[] getEntries(LongHashMap l) {
        return l.entries;
    }

    private final void initLoadFactor() {
        this.loadFactor = 1.0f;
    }

    public LongHashMap() {
        initLoadFactor();

        entries = new LongLinkedEntry[100];
    }
}
