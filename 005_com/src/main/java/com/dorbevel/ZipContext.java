/*
 * Keeps naming bindings as entries of a zip archive holding raw bytes. Reading an entry loads its
 * whole content into a byte array. Writing accepts a byte array or a String and writes each
 * binding as one entry.
 */
package com.dorbevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.NamingException;

public class ZipContext extends ZipArchiveContext
{
  public ZipContext(File file, boolean readOnly)
  {
    super(file, readOnly);
  }

  protected Object wrapEntry(ZipEntry entry)
  throws IOException, NamingException
  {
    // The array is sized from the entry's recorded uncompressed size, cast to int.
    byte[] bytes = new byte[(int) entry.getSize()];

    InputStream in = getZipFile().getInputStream(entry);

    // A read may return fewer bytes than requested, so the loop repeats until the array is full or
    // the stream ends. A 10-byte entry, for example, might arrive as 6 and then 4 bytes.
    for (int i=0;i < bytes.length;)
    {
      int count = in.read(bytes,i,bytes.length - i);

      if (count < 0)
        break;

      i += count;
    }

    if (in != null)
      in.close();

    return bytes;
  }

  protected void writeEntry(ZipOutputStream out, String key, Object value)
  throws IOException, NamingException
  {
    byte[] data = null;

    if (value instanceof byte[])
    {
      data = (byte[]) value;
    }
    else if (value instanceof String)
    {
      // String.getBytes with no argument encodes with the platform default charset.
      data = ((String) value).getBytes();
    }
    else
    {
      entries = null;
      throw new NamingException("Bound objects must be of type byte[] (not "+value.getClass().getName()+")");
    }

    // Each binding becomes one zip entry named by its key, closed before the next entry starts.
    out.putNextEntry(new ZipEntry(key));

    out.write(data);

    out.closeEntry();
  }
}
