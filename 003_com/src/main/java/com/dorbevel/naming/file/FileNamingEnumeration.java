/*
 * Walks an array of Files and yields one NameClassPair per entry. The class name depends on the
 * entry and the context's kind: the FileContext class for directories, "[B" for files of a
 * ContentFileContext, the class of the deserialized object for a SerializedFileContext, and
 * java.io.File otherwise. One pair is always read ahead into nextPair, and getNameClassPair
 * advances index. A failure during that read-ahead is kept in error and stops further elements.
 */
package com.dorbevel.naming.file;

import com.dorbevel.SerializedFileContext;
import com.dorbevel.util.ObjectUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class FileNamingEnumeration implements NamingEnumeration {
    public FileContext context;
    public File[] files;
    public int index;
    public NameClassPair nextPair;
    /**
     * Set by a failing read-ahead and never cleared. Once set, hasMore stays true and each next()
     * call throws it again.
     */
    public NamingException error;

    public void close() {
    }

    public Object nextElement() {
        // index has already moved past the pair held in nextPair, so index - 1 is that position.
        if (nextPair == null)
            throw new NoSuchElementException(String.valueOf(index - 1));

        NameClassPair pair = nextPair;
        nextPair = getNameClassPair();

        return pair;
    }

    /**
     * Null entries are rejected before any work. The first pair is read at once, so an error on
     * the first file is already recorded when hasMore is first called.
     */
    public FileNamingEnumeration(File[] files, FileContext context) {
        this.files = files;

        for (int c = 0; c < files.length; c++) {
            if (files[c] == null)
                throw new NullPointerException("File array entry was null");
        }

        this.context = context;

        nextPair = getNameClassPair();
    }

    public NameClassPair getNameClassPair() {
        if (files == null || index >= files.length)
            return null;

        try {
            // index moves forward before the file is examined, so a file that fails here is not
            // retried.
            File file = files[index++];
            if (file.isDirectory()) {
                return new NameClassPair(file.getName(),
                        "com.dorbevel.naming.file.FileContext");
            } else {
                // "[B" is the JVM's class name for byte[], matching what
                // ContentFileContext.readValue returns.
                if (context instanceof ContentFileContext)
                    return new NameClassPair(file.getName(), "[B");
                else if (context instanceof SerializedFileContext) {
                    // The whole file is deserialized just to learn its class name, using the
                    // context's class loader.
                    FileInputStream fis = new FileInputStream(file);
                    String className;
                    try {
                        className = ObjectUtils
                                .readObjectWithLoader(fis,
                                        ((SerializedFileContext) context).getClassLoader())
                                .getClass().getName();
                    } finally {
                        fis.close();
                    }
                    return new NameClassPair(file.getName(), className);
                } else
                    return new NameClassPair(file.getName(), "java.io.File");
            }
        } catch (ClassNotFoundException e) {
            error = new NamingException("ClassNotFoundException: "
                    + e.getMessage());
            return null;
        } catch (IOException e) {
            error = new NamingException("IO Error: " + e.getMessage());
            return null;
        }
    }

    public boolean hasMoreElements() {
        if (nextPair == null)
            return false;
        else
            return true;
    }

    /**
     * Counting a pending error as "more" makes callers call next(), which then throws it.
     * nextElement does not report the error; it throws NoSuchElementException instead.
     */
    public boolean hasMore() {
        return hasMoreElements() || error != null;
    }

    /**
     * When there is neither a pending pair nor an error, this returns null rather than throwing.
     */
    public Object next() throws NamingException {
        if (nextPair == null && error != null)
            throw error;
        NameClassPair pair = nextPair;
        nextPair = getNameClassPair();
        return pair;
    }
}
