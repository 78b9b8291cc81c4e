/*
 * Lists archive entries as NameClassPair values, reading one entry ahead. The constructor fetches
 * the first pair; each next or nextElement returns the buffered pair and fetches the following
 * one, so the hasMore methods only check the buffer. A directory entry reports its last path
 * segment with the SubContext class name. A file entry reports its last segment with a class name
 * chosen by the kind of ArchiveContext supplied.
 */
package com.dorbevel;

import java.util.List;
import java.util.NoSuchElementException;
import java.util.zip.ZipEntry;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class ZipEntryNamingEnumeration implements NamingEnumeration {

    @Override
    public boolean hasMore() {
        return hasMoreElements();
    }

    @Override
    public boolean hasMoreElements() {
        boolean result = false;
        if (nextPair != null) {
            result = true;
        }
        return result;
    }

    @Override
    public void close() {
        // Nothing todo
    }

    @Override
    public Object nextElement() {
        if (nextPair == null) {
            // The message is the index minus one; after every entry is consumed that is the last
            // list position, and for a null list it is "-1".
            throw new NoSuchElementException(String.valueOf(index - 1));
        }
        NameClassPair ret = nextPair;
        nextPair = readNextPair();
        return ret;
    }

    public NameClassPair readNextPair() {
        // A null list yields an empty enumeration.
        if (entries == null) {
            return null;
        }
        if (index >= entries.size()) {
            return null;
        }

        NameClassPair pair;
        ZipEntry entry = (ZipEntry) entries.get(index++);
        if (entry.isDirectory()) {
            // Directory names end in '/', so the search for the previous slash starts before it;
            // "a/b/" gives "b", and "b/" also gives "b".
            String name = entry.getName().substring(entry.getName().lastIndexOf('/', entry.getName().length() - 2) + 1,
                    entry.getName().length() - 1);
            pair = new NameClassPair(name, "com.dorbevel.naming.SubContext");
        }
        else {
            // Keeps the text after the last slash, so "a/b/c.txt" gives "c.txt".
            String name = entry.getName().substring(entry.getName().lastIndexOf('/') + 1);
            // The reported class depends on the store: byte array for ArchiveContext2, Object for
            // FileStore, and ZipEntry for any other store.
            if (store instanceof ArchiveContext2) {
                pair = new NameClassPair(name, "[B");
            }
            else if (store instanceof FileStore) {
                pair = new NameClassPair(name, "java.lang.Object");
            }
            else {
                pair = new NameClassPair(name, "java.util.zip.ZipEntry");
            }
        }
        return pair;
    }

    @Override
    public Object next() throws NamingException {
        // A stored naming exception is thrown only once the buffered entries run out.
        if (nextPair == null && pendingException != null) {
            throw pendingException;
        }
        if (nextPair == null) {
            throw new NoSuchElementException(String.valueOf(index - 1));
        }
        NameClassPair ret = nextPair;
        nextPair = readNextPair();
        return ret;
    }

    public ZipEntryNamingEnumeration(List entries,
                                     ArchiveContext store) {
        this.entries = entries;
        this.store = store;
        nextPair = readNextPair();
    }

    protected List entries;
    protected ArchiveContext store;
    /**
     * Position of the next entry to read, one past the buffered pair.
     */
    protected int index;
    protected NameClassPair nextPair;
    protected NamingException pendingException;
}
