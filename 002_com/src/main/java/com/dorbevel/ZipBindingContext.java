package com.dorbevel;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import javax.naming.NamingException;

public class ZipBindingContext
  extends ZipArchiveContext
{
  public ZipBindingContext (File file, boolean readOnly)
  {
    super (file, readOnly);
  }

  @Override
protected void writeEntry (ZipOutputStream zipOutput, String name,
                             Object obj)
    throws IOException, NamingException
  {
    byte  ba[];

    if (obj instanceof byte[])
      ba = (byte[]) obj;
    else if (obj instanceof String)
      ba = ((String) obj).getBytes ();
    else
    {
      this.pendingEntries = null;
      throw new NamingException ("Bound objects must be of type byte[] (not " + obj.getClass ().getName () +
                                 ")");
    }

    zipOutput.putNextEntry (new ZipEntry (name));
    zipOutput.write (ba);
    zipOutput.closeEntry ();
  }

  @Override
protected Object readEntry (ZipEntry entry)
    throws IOException, NamingException
  {
    byte   ba[] = new byte [(int) entry.getSize ()];
    int    off = 0;
    int    cb;
    InputStream in = this.getZipFile ().getInputStream (entry);

    try
    {
    while (off < ba.length)
    {
      cb = in.read (ba, off, ba.length - off);
      if (cb < 0)
        break;

      off += cb;
    }
    }
    finally
    {
    if (in != null)
      in.close ();
    }

    return ba;
  }
}
