/*
 * Stores archive entries as raw bytes. It overrides two hooks of ArchiveContext: wrapEntry reads
 * each zip entry fully into a byte array, and writeEntry stores a byte[] or String value as its
 * own zip entry. The zip file and pendingEntries both come from the parent class.
 */
package com.dorbevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.NamingException;

public
class ArchiveContext2
extends ArchiveContext {


   /**
    * Reads the whole entry into a byte array.
    */
   protected Object wrapEntry(ZipEntry entry)
      throws IOException, NamingException
    {
        byte[] bytes = new byte[(int) entry.getSize()];
        InputStream stream = getZipFile().getInputStream(entry);
        int offset = 0;
        int remaining = bytes.length;
        int read = 0;

        try {
            // Loops because one read may return fewer bytes than asked. It stops when the buffer
            // is full or the stream returns -1; for example, a 10-byte entry read as 6 and then 4
            // bytes ends with offset 10.
            while ((offset < bytes.length) && ((read = stream.read(bytes, offset, remaining)) >= 0)) {
                offset += read; remaining -= read;
            }
        } finally {
            // The stream is closed even when a read throws.
            if (stream != null) stream.close();
        }
        return bytes;
    }

    /**
     * Writes a byte[] or String value as a zip entry.
     */
    protected void writeEntry(ZipOutputStream stream, String name, Object obj)
        throws IOException, NamingException
    {
        byte[] bytes = null;

        if (obj instanceof byte[]) {
            bytes = (byte[]) obj;
        } else if (obj instanceof String) {
            // Strings are encoded with the platform default charset.
            bytes = ((String) obj).getBytes();
        } else {
            // The inherited pendingEntries is set to null before the exception is thrown. obj must
            // be non-null here, because its class name is read for the message.
            pendingEntries = null;
            throw new NamingException("Bound objects must be of type byte[] (not "
                                      + obj.getClass().getName() + ')');
        }

        stream.putNextEntry(new ZipEntry(name));
        stream.write(bytes);
        stream.closeEntry();
    }


  public ArchiveContext2(File org, boolean readonly) {
    super(org, readonly);
  }
}
