/*
 * File-system naming context whose entries hold raw bytes: a lookup returns the whole file
 * content, and a bind writes the bound value into the file. Subcontexts are FileBlobContext
 * instances over the child directory with a copy of this context's environment.
 */
package com.dorbevel;

import com.dorbevel.io.IOUtils;
import com.dorbevel.util.ByteString;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Hashtable;
import java.util.Map;

import javax.naming.Context;
import javax.naming.NamingException;

public class FileBlobContext
  extends FileSystemContext
{
  protected Object resolveFile(File file)
    throws IOException, NamingException
  {
    return IOUtils.readFileBytes(file);
  }
  
  protected void createEntry(File file, Object value)
    throws IOException, NamingException
  {
    try
    {
      FileOutputStream out = new FileOutputStream(file);
      try
      {
        // Accepted values are an InputStream (copied to its end), a ByteString region, a byte[],
        // or a String encoded with the platform default charset.
        if ((value instanceof InputStream))
        {
          IOUtils.copyStream((InputStream)value, out);
        }
        else
        {
          if ((value instanceof ByteString))
          {
            ByteString bytes = (ByteString)value;
            
            out.write(bytes.data, bytes.offset, bytes.length);
          }
          else
          {
            byte[] bytes;
            if ((value instanceof byte[]))
            {
              bytes = (byte[])value;
            }
            else
            {
              if ((value instanceof String)) {
                bytes = ((String)value).getBytes();
              } else {
                // NamingException is not an IOException, so the catch below lets it propagate
                // unchanged.
                throw new NamingException("Bound objects must be of type byte[]");
              }
            }
            out.write(bytes);
          }
        }
      }
      finally
      {
        try
        {
          // A failure while closing is ignored so it cannot hide the outcome of the write.
          out.close();
        }
        catch (IOException e) {}
      }
      return;
    }
    catch (IOException ioe)
    {
      // Only the message of the IOException is carried over.
      throw new NamingException("IO Error: " + ioe.getMessage());
    }
  }
  
  protected Context createSubContext(File handle)
  {
    // new Hashtable copies the entries, so later changes to a child's environment do not reach
    // this one; a null environment stays null.
    return new FileBlobContext(handle, this.environment == null ? null : new Hashtable(this.environment));
  }
  
  public FileBlobContext(File dir, Map environment)
  {
    super(dir, environment);
  }
}
