/*
 * Enumerates a directory's files as NameClassPair values, always reading one pair ahead so that
 * hasMore only needs a null test. Directories are reported as Context, and every file in a
 * FileSystemContext2 is reported as byte[]. Files in a FileContext are fully deserialized to find
 * their class, and any other file is reported as File. A read error is stored in currentError and
 * ends the enumeration at that file.
 */
package com.dorbevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.NoSuchElementException;

import javax.naming.Context;
import javax.naming.NameClassPair;
import javax.naming.NamingEnumeration;
import javax.naming.NamingException;

public class FileNamingEnumeration implements NamingEnumeration {
    protected File[] files;
    protected FileSystemContext context;
    protected int index;
    protected NameClassPair currentPair;
    protected NamingException currentError;

    public FileNamingEnumeration(File[] files, FileSystemContext context) {
        this.files = files;
        // Rejects null elements before anything is read.
        for (int i = 0; i < files.length; i++) {
            if (files[i] == null) {
                throw new NullPointerException("File array entry was null");
            }
        }
        this.context = context;
        currentPair = readNextPair();
    }

    public boolean hasMore() {
        return hasMoreElements();
    }

    public boolean hasMoreElements() {
        return currentPair != null;
    }

    public void close() {
    }

    public Object nextElement() {
        if (currentPair == null) {
            // index has already moved past the last read, so index - 1 is the position of the last
            // file attempted.
            throw new NoSuchElementException(String.valueOf(index - 1));
        } else {
            Object result = currentPair;
            currentPair = readNextPair();
            return result;
        }
    }

    public NameClassPair readNextPair() {
        NameClassPair pair = null;
        if (files != null && index < files.length) {
            try {
                File file = files[index++];
                if (file.isDirectory()) {
                    pair = new NameClassPair(file.getName(),  Context.class.getName());
                } else if (context instanceof FileSystemContext2) {
                    pair = new NameClassPair(file.getName(), byte[].class.getName());
                } else {
                    if (context instanceof FileContext) {
                        FileInputStream in = new FileInputStream(file);
                        String className;
                        try {
                            // The whole object is deserialized just to learn its runtime class, so
                            // every listed file costs a full read.
                            Object value = SerialUtils.deserialize(in, ((FileContext) context).resolveClassLoader());
                            className = value.getClass().getName();
                        } finally {
                            in.close();
                        }
                        pair = new NameClassPair(file.getName(), className);
                    } else {
                        pair = new NameClassPair((file.getName()), File.class.getName());
                    }
                }
            } catch (ClassNotFoundException ex) {
                // After an error pair stays null, so hasMore becomes false and only next() reports
                // the error.
                currentError = new NamingException("ClassNotFoundException: " + ex.getMessage());
            } catch (IOException ex) {
                currentError = new NamingException("IO Error: " + ex.getMessage());
            }
        }
        return pair;
    }

    public Object next() throws NamingException {
        // The stored error is thrown only once no pair is pending; nextElement throws
        // NoSuchElementException instead.
        if (currentPair == null && currentError != null) {
            throw currentError;
        } else {
            Object result = currentPair;
            currentPair = readNextPair();
            return result;
        }
    }
}
