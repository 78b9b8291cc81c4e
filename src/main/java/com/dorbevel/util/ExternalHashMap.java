/*
 * Stores pairs in a chained hash table whose hashing and equality come from an ExternalComparator
 * rather than the keys' own methods. Each entry caches its key's hash, so lookups compare cached
 * hashes before calling the comparator, and rehash reuses them without calling it. Static
 * accessors expose the bucket array and count to the entry set view.
 */
package com.dorbevel.util;

import com.dorbevel.ExternalHashMapView;

import java.io.Serializable;
import java.util.AbstractMap;
import java.util.Set;

/** Similar to java.util.HashMap, but keys are hashed and compared through an
 * ExternalComparator. The map rehashes when the number of entries gets
 * bigger than the number of buckets.
 */
public class ExternalHashMap extends AbstractMap implements Serializable {
    /**
     * Starts with 100 buckets, each a singly linked chain.
     */
    private LinkedEntry[] entries;

    private ExternalComparator comparator;

    private int size;

    private float loadFactor;

    public Set entrySet() {
        return new ExternalHashMapView(this);
    }

    public Object get(Object key) {
        int hashCode = comparator.hashCode(key);

        // Clearing the sign bit keeps the modulo non-negative: a hash of -5 becomes 2147483643,
        // bucket 43 of 100.
        int index = (hashCode & ~0x80000000) % entries.length;

        LinkedEntry e = entries[index];

        while (e != null) {
            if (e.hashCode == hashCode) {
                if (comparator.equals(key, e.key))
                    return e.value;
            }

            e = e.next;
        }

        return null;
    }

    public Object put(Object key, Object value) {
        int hashCode = comparator.hashCode(key);

        int index = (hashCode & ~0x80000000) % entries.length;

        LinkedEntry e = entries[index];

        while (e != null) {
            if (e.hashCode == hashCode) {
                if (comparator.equals(e.key, key)) {
                    Object back = e.value;

                    e.value = value;

                    return back;
                }
            }

            e = e.next;
        }

        size++;

        // New entries go to the front of the chain.
        entries[index] = new LinkedEntry(key, value, hashCode, entries[index]);

        // With the 1.0 load factor the table is resized to exactly the entry count; the 101st
        // entry in 100 buckets leads to rehash(101).
        if (size > entries.length) {
            rehash((int) (size * loadFactor));
        }

        return null;
    }

    public Object remove(Object key) {
        int hashCode = comparator.hashCode(key);

        int index = (hashCode & ~0x80000000) % entries.length;

        LinkedEntry e = entries[index];

        if (e != null) {
            // last tracks the predecessor for unlinking; a match at the head updates the bucket
            // slot instead.
            LinkedEntry last = null;

            do {
                if (e.hashCode == hashCode) {
                    if (comparator.equals(e.key, key)) {
                        size--;

                        if (last != null)
                            last.next = e.next;
                        else
                            entries[index] = e.next;

                        return e.value;
                    }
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
     * Relinks the existing entry objects into newsize buckets using their cached hashes, which can
     * reorder chains. An unchanged size returns early and a size below 1 throws.
     */
    public void rehash(int newsize) {
        if (newsize == entries.length) {
            return;
        }

        if (newsize < 1) {
            throw new IllegalArgumentException("Invalid length");
        }

        LinkedEntry old[] = entries;

        LinkedEntry[] newEntries = new LinkedEntry[newsize];

        // rehash all the old entries
        LinkedEntry entry;

        for (int i = 0; i < old.length; i++) {
            if (old[i] != null) {
                entry = old[i];

                do {
                    LinkedEntry e = entry;

                    entry = e.next;

                    int index = (e.hashCode & ~0x80000000) % newsize;

                    e.next = newEntries[index];

                    newEntries[index] = e;
                }
                while (entry != null);
            }
        }

        this.entries = newEntries;
    }

    /**
     * Returns the live bucket array, not a copy.
     */
    public static LinkedEntry[] getEntries(ExternalHashMap map) {
        return map.entries;
    }

    public static int getSize(ExternalHashMap map) {
        return map.size;
    }

    private final void initLoadFactor() {
        this.loadFactor = 1.0f;
    }

    public ExternalHashMap() {
        this(ExternalComparator.DEFAULT);
    }

    public ExternalHashMap(ExternalComparator comparator) {
        initLoadFactor();

        this.comparator = comparator;

        entries = new LinkedEntry[100];
    }
}
