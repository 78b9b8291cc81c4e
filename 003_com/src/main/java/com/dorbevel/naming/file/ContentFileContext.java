/*
 * FileContext variant in which a bound value is the content of its file rather than the File
 * itself. writeValue accepts an InputStream, ByteString, byte[] or String and writes its bytes to
 * the target file. readValue returns the file's contents through IOUtils.readFile.
 * createContextFor makes subcontexts of this same type, so nested lookups keep content semantics.
 */
package com.dorbevel.naming.file;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

/**
 * A FileContext subclass that stores the contents in the bind() and readValue()
 * methods, as byte[].
 */
public class ContentFileContext extends FileContext {
    /**
     * The environment is copied, so a subcontext's changes do not reach this context's map. new
     * Hashtable throws NullPointerException if the map holds a null key or value.
     */
    protected Context createContextFor(File result) {
        return new ContentFileContext(result, environment == null ? null
                : new Hashtable(environment));
    }

    protected void writeValue(File target, Object obj) throws IOException,
            NamingException {
        try {
            // The type check comes before the FileOutputStream is opened. A rejected value
            // therefore leaves no empty file behind, because opening the stream creates the file.
            if (!(obj instanceof InputStream || obj instanceof ByteString
                    || obj instanceof byte[] || obj instanceof String))
                throw new NamingException(
                        "Bound objects must be of type byte[]");
            OutputStream os = new FileOutputStream(target);
            try {
                if (obj instanceof InputStream)
                    IOUtils.copyStream((InputStream) obj, os);
                else if (obj instanceof ByteString) {
                    ByteString b = (ByteString) obj;
                    // Only the slice from offset for length bytes of the backing array is written,
                    // not the whole array.
                    os.write(((ByteString) obj).data, b.offset, b.length);
                } else {
                    final byte[] data;
                    if (obj instanceof byte[])
                        data = (byte[]) obj;
                    else
                        data = ((String) obj).getBytes();
                    os.write(data);
                }
            } finally {
                // A failure on close is ignored. Write failures still reach the outer catch and
                // become a NamingException carrying only the message.
                try {
                    os.close();
                } catch (IOException ignore) {
                }
            }
        } catch (IOException e) {
            throw new NamingException("IO Error: " + e.getMessage());
        }
    }

    protected Object readValue(File f) throws IOException, NamingException {
        return IOUtils.readFile(f);
    }

    public ContentFileContext(File root, Map environment) {
        super(root, environment);
    }
}
