package com.dorbevel;

import java.io.File;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.NoSuchElementException;

/**
 * Depth-first walk below a root directory. A directory is returned before its contents.
 */
public class FileTreeIterator implements Iterator {

    @Override
    public boolean hasNext() {
        boolean ret = false;
        if (next != null) {
            ret = true;
        }
        return ret;
    }

    /**
     * Deletes the element the next call to next() would return, then moves past it.
     */
    @Override
    public void remove() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        next.delete();
        advance();
    }

    @Override
    public Object next() {
        if (next == null) {
            throw new NoSuchElementException();
        }
        File ret = next;
        advance();
        return ret;
    }

    /**
     * Steps until the filter accepts an entry. A null filter accepts everything.
     */
    protected void advance() {
        do {
            // Directories are entered inside this call before the filter is checked, so a
            // directory the filter rejects is still walked.
            moveToNextFile();
        } while (next != null && filter != null && !filter.matches(next));
    }

    protected void moveToNextFile() {
        if (currentFiles == null) {
            next = null;
            return;
        }
        // When a listing is used up, the parent listing is restored and resumes at its saved
        // position.
        while (index >= currentFiles.length) {
            if (dirStack.isEmpty()) {
                next = null;
                return;
            }
            index = ((Integer) indexStack.remove(indexStack.size() - 1)).intValue();
            currentFiles = (File[]) dirStack.remove(dirStack.size() - 1);
        }
        next = currentFiles[index++];
        if (next.isDirectory()) {
            // The position after the directory is saved so the walk continues with its next
            // sibling.
            indexStack.add(new Integer(index));
            dirStack.add(currentFiles);
            File[] children = next.listFiles();
            currentFiles = (children == null) ? new File[0] : children;
            index = 0;
        }
    }

    private final void initStacks() {
        dirStack = new ArrayList();
        indexStack = new ArrayList();
    }

    public FileTreeIterator(File rootDir,
                            Matcher filter) {
        initStacks();
        root = rootDir;
        this.filter = filter;
        // A root that yields no listing gives an empty iterator.
        currentFiles = rootDir.listFiles();
        advance();
    }

    protected File root;
    protected File currentFiles[];
    protected int index;
    protected List dirStack;
    protected List indexStack;
    protected File next;
    protected Matcher filter;
}
