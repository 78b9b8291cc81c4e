/*
 * Exposes a directory tree as a JNDI context whose files appear as their contents. A file is read
 * through StreamUtils.readFile when wrapped as a value. A bound value is written into a file,
 * truncating or replacing its contents. Each subdirectory becomes another FileSystemContext2 with
 * its own copy of the environment.
 */
package com.dorbevel;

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

public class FileSystemContext2 extends FileSystemContext
{
    public FileSystemContext2(File rootDir, Map environment)
    {
        super(rootDir, environment);
    }

    /**
     * Reads the contents of the given file.
     */
    protected Object wrapObject(File file)
        throws IOException, NamingException
    {
       return StreamUtils.readFile( file );
    }

    /**
     * Writes the given data to a file. If the file exists, it gets
     * replaced.
     */
    protected void createEntry(File file, Object value)
        throws IOException, NamingException
    {
        try
        {
            // Opening a FileOutputStream truncates an existing file, which is how an existing
            // entry gets replaced.
            OutputStream output = new FileOutputStream(file);

            try
            {
                // An InputStream is copied with StreamUtils.copy, and a ByteString writes only its
                // offset and length region.
                if (value instanceof InputStream)
                {
                    StreamUtils.copy((InputStream)value, output);
                }
                else if (value instanceof ByteString)
                {
                    ByteString ms = (ByteString)value;

                    output.write(ms.data, ms.offset, ms.length);
                }
                else
                {
                    byte[] data;

                    if (value instanceof byte[])
                    {
                        data = (byte[])value;
                    }
                    else if (value instanceof String)
                    {
                        // getBytes without arguments encodes the string in the platform's default
                        // charset.
                        data = ((String)value).getBytes();
                    }
                    else
                    {
                        // By this point the file is already created or truncated to zero length.
                        throw new NamingException("Bound objects must be of type byte[]");
                    }

                    output.write(data);
                }
            }
            finally
            {
                // A failure while closing is ignored, so it cannot replace an exception thrown
                // while writing.
                try
                {
                    output.close();
                }
                catch (IOException ce)
                {
                    // ignore
                }
            }
        }
        catch (IOException e)
        {
            // Every IOException, including one from opening the file, becomes a NamingException
            // carrying only its message.
            throw new NamingException("IO Error: " + e.getMessage());
        }
    }

    protected Context wrapSubcontext(File path)
    {
        // Each subcontext gets its own Hashtable copy, so changes to its environment do not reach
        // this one; a null environment stays null.
        return new FileSystemContext2 (path, environment == null ? null : new Hashtable(environment));
    }
}
