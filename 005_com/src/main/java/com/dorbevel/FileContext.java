/*
 * A file-system naming context whose files hold Java-serialized objects: reading a file
 * deserializes it through a class loader that is resolved once and cached. That loader comes from
 * the constructor, or else from the environment's "class.loader" entry, or else from this class's
 * own loader. Subcontexts receive a copy of the environment and the same resolved loader.
 */
package com.dorbevel;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

public class FileContext extends FileSystemContext {
    private ClassLoader classLoader;

    public FileContext(File file, Map map) {
        super(file, map);
    }

    public FileContext(File file, Map map, ClassLoader classLoader) {
        super(file, map);
        this.classLoader = classLoader;
    }

    protected Object wrapObject(File file) throws IOException, NamingException {
        try {
            Object obj = null;
            // The stream is closed in finally even when deserialization fails; a failure to close
            // is ignored.
            FileInputStream fis = new FileInputStream(file);
            try {
                obj = SerialUtils.deserialize(fis, resolveClassLoader());
            } finally {
                try {
                    fis.close();
                } catch (IOException ex) {
                    // Ignored
                }
            }
            return obj;
        } catch (ClassNotFoundException ex) {
            // A missing class is reported as a NamingException carrying the original message.
            throw new NamingException("ClassNotFoundException: " + ex.getMessage());
        }
    }

    protected void createEntry(File file, Object obj) throws IOException {
        // Only an empty file is created here; obj is not written.
        file.createNewFile();
    }

    protected ClassLoader resolveClassLoader() {
        if (classLoader == null) {
            if (environment != null) {
                try {
                    // A value that is not a ClassLoader is ignored, and the fallback below
                    // applies.
                    classLoader = (ClassLoader) environment.get("class.loader");
                } catch (ClassCastException ex) {
                    // Ignored
                }
            }
            if (classLoader == null) {
                classLoader = getClass().getClassLoader();
            }
        }
        return classLoader;
    }

    protected Context wrapSubcontext(File file) {
        return new FileContext(file, environment == null ? null : new Hashtable(environment), resolveClassLoader());
    }
}
