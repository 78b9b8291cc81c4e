/*
 * Keeps Link nodes directly in hash chains, so each element is its own chain node and its next
 * field is overwritten on add and rehash; a Link can sit in only one set at a time. The
 * ExternalComparator hashes and compares elements, the masked hash is stored in the Link, and get,
 * add and removeLink walk the bucket derived from it. Adding an equal element swaps the new node
 * into the old node's place and returns the old one.
 */
package com.dorbevel.util;

import com.dorbevel.ExternalHashSetIterator;

import java.io.Serializable;
import java.util.AbstractSet;
import java.util.Iterator;

/** A set of Link elements that are hashed and compared through an
 * ExternalComparator. The set rehashes when the number of elements gets
 * bigger than the number of buckets.
 */
public class ExternalHashSet extends AbstractSet implements Serializable {
    private ExternalComparator comparator;

    private Link[] entries;

    private int size;

    private float loadFactor;

    public Object get(Object key) {
        // The sign bit is cleared before storing or comparing, so Link.hash is never negative and
        // the index stays within the bucket range.
        int hashCode = (comparator.hashCode(key) & ~0x80000000);

        int index = hashCode % entries.length;

        Link e = entries[index];

        while (e != null) {
            if (e.hash == hashCode) {
                // The stored element itself is compared with key, and the Link is returned rather
                // than a separate value.
                if (comparator.equals(key, e))
                    return e;
            }

            e = e.next;
        }

        return null;
    }

    public boolean add(Object o) {
        boolean back = false;

        // True only when no equal element was present; an argument that is not a Link throws
        // ClassCastException.
        if (add((Link) o) == null)
            back = true;

        return back;
    }

    public Object add(Link key) {
        int hashCode = (comparator.hashCode(key) & ~0x80000000);
        // The hash is stored before the search because the node needs it whether it replaces an
        // element or is inserted.
        key.hash = hashCode;

        int index = hashCode % entries.length;

        Link e = entries[index];

        if (e != null) {
            Link last = null;

            do {
                if (e.hash == hashCode) {
                    if (comparator.equals(key, e)) {
                        // The new node takes the old node's chain position and successor, and the
                        // old node's next is cleared so the returned Link is detached; size is
                        // unchanged.
                        if (last != null)
                            last.next = key;
                        else
                            entries[index] = key;

                        if (e.next != null)
                            key.next = e.next;
                        else
                            key.next = null;

                        e.next = null;

                        return e;
                    }
                }

                last = e;
            }
            while ((e = e.next) != null);
        }

        size++;

        key.next = entries[index];
        entries[index] = key;

        if (size > entries.length) {
            // With the 1.0 load factor this doubles the element count, so 101 elements in 100
            // buckets give rehash(202).
            rehash((int) (size * (1.0 + loadFactor)));
        }

        return null;
    }

    public boolean remove(Object o) {
        boolean back = false;

        if (removeLink(o) != null)
            back = true;

        return back;
    }

    public Object removeLink(Object key) {
        int hashCode = (comparator.hashCode(key) & ~0x80000000);

        int index = hashCode % entries.length;

        Link e = entries[index];

        if (e != null) {
            Link last = null;

            do {
                if (e.hash == hashCode) {
                    if (comparator.equals(key, e)) {
                        size--;

                        if (last != null)
                            last.next = e.next;
                        else
                            entries[index] = e.next;

                        return e;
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

    public void rehash(int newsize) {
        if (newsize == entries.length) {
            return;
        }

        if (newsize < 1) {
            throw new IllegalArgumentException(new StringBuffer("Invalid length: ").append(newsize)
                    .toString());
        }

        Link old[] = entries;

        Link[] newEntries = new Link[newsize];

        // rehash all the old entries
        Link entry;

        for (int i = 0; i < old.length; i++) {
            if (old[i] != null) {
                entry = old[i];

                do {
                    Link e = entry;

                    entry = e.next;

                    // Link.hash is already non-negative, so no masking is needed here.
                    int index = e.hash % newsize;

                    e.next = newEntries[index];

                    newEntries[index] = e;
                }
                while (entry != null);
            }
        }

        this.entries = newEntries;
    }

    public Iterator iterator() {
        return new ExternalHashSetIterator(this);
    }

    public static Link[] getEntries(ExternalHashSet map) {
        return map.entries;
    }

    private final void initLoadFactor() {
        this.loadFactor = 1.0f;
    }

    public ExternalHashSet(ExternalComparator comparator) {
        initLoadFactor();

        this.comparator = comparator;
        entries = new Link[100];
    }

    public ExternalHashSet() {
        this(ExternalComparator.DEFAULT);
    }
}
